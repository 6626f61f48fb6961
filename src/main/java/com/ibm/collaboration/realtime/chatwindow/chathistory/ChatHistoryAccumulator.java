/*
 * Groups chat history entries from the server into logical Message objects and hands the finished
 * list to a consumer supplied by the caller. Each entry first passes through init, which opens a
 * new current Message when none is open. It then goes through processP2pAndNway, which appends
 * text or image fragments and records sequence numbers and signatures. Finally
 * checkCompleteUsingEvents moves current into messages once it is marked complete. Data entries
 * carrying the begin and end marker bytes enclose a mixed-content message, so the text and images
 * between them collect into one Message. The current and messages fields keep their state across
 * entries and across calls, so entries must arrive in order.
 */
package com.ibm.collaboration.realtime.chatwindow.chathistory;

import com.ibm.collaboration.realtime.chatwindow.conversation.SignedChatHistoryMessage;
import com.ibm.collaboration.realtime.util.DataMessage;
import com.lotus.sametime.chat.history.protocol.ChatHistoryDataMessage;
import com.lotus.sametime.chat.history.protocol.ChatHistoryMessage;
import com.lotus.sametime.chat.history.protocol.ChatHistoryTextMessage;
import com.lotus.sametime.core.types.STId;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ChatHistoryAccumulator {

    private static final Logger logger = Logger.getLogger(ChatHistoryAccumulator.class.getName());
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");
    /**
     * Message being built. It is null between logical messages, so the next accepted entry starts
     * a new one.
     */
    private Message current = null;
    /**
     * Completed messages in arrival order. This same list instance is passed to the consumer, and
     * it is not cleared between process calls.
     */
    private List<Message> messages = new ArrayList<>();

    // Decimal values are -34 and -126
    public final static byte BEGIN_MIXED_CONTENT = (byte) 0xDE;
    public final static byte END_MIXED_CONTENT = (byte) 0x82;
    /**
     * Text entries starting with this prefix are treated as file transfers and dropped.
     */
    public final static String ImFileTransferActionCode = "/filetransfer/action";

    /**
     * Releases the open and finished messages. Because messages ends up null, the accumulator
     * cannot process anything after this.
     */
    public void dispose(){
        if(null!=current){
            current.dispose();
            current= null;
        }
        messages.forEach(message -> {
            message.dispose();
        });
        messages.clear();
        messages = null;
    }

    // Consolidate all the incoming Text (String or byte[]) items within a message
    public void process(final List<ChatHistoryMessage> history, Consumer<List<Message>> consumer) {

        // Null or empty input returns before the consumer is called, so the consumer receives
        // nothing rather than an empty list.
        if(null==history || history.isEmpty()){
            logger.severe("There is no chathistory message retrived from server");
         return;
        }
        if(null==consumer){
            logger.severe("consumer value is referenced to Null");
            return;
        }
        // A null entry is skipped without touching current, so a partly built message stays open
        // for the entries that follow.
        history.forEach(message -> {
            if(null==message){
                logger.severe("Chathistory service should return non NULL message");
                return;
            }
        	init(message);
            processP2pAndNway(message);
        });
        try {
            // The consumer gets the live messages list, which also holds messages completed by
            // earlier calls. A message still incomplete at this point stays in current and is not
            // delivered. Exceptions from the consumer are printed, not rethrown.
            consumer.accept(messages);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Consolidate all the incoming Text (String or byte[]) items within a message
    public void processSignedMessages(final List<SignedChatHistoryMessage> history, Consumer<List<Message>> consumer) {

        if (null == history || history.isEmpty()) {
            logger.severe("There is no chathistory message retrived from server");
            return;
        }
        if (null == consumer) {
            logger.severe("consumer value is referenced to Null");
            return;
        }
        // Same flow as process, but each entry's signature travels with it so it can be stored on
        // the resulting Message.
        history.forEach(signedMessage -> {
            ChatHistoryMessage message = signedMessage.getMessage();
            if (null == message) {
                logger.severe("Chathistory service should return non NULL message");
                return;
            }
            init(message);
            processP2pAndNway(message, signedMessage.getSignature());
        });
        try {
            consumer.accept(messages);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init(ChatHistoryMessage message) {
        // Only the first message of a logical message creates current, so sender, timestamp and
        // starting sequence number come from that message. A skipped file transfer creates none.
        if (null == current && !isFileTransfer(message)) {
            current = new Message(message);
        }
    }

    /**
     * A text entry never changes isCompleteMessage. A standalone text entry therefore keeps the
     * default true and moves to messages at once, while one between begin and end markers stays in
     * current.
     */
    private void checkCompleteUsingEvents() {
        if (null != current && current.isCompleteMessage) {
            messages.add(current);
            current = null;
        }
    }

    /**
     * Filled by the enclosing accumulator as entries arrive. Fragments mixes String text pieces
     * and DataMessage images in arrival order.
     */
    public class Message {
        protected STId sender = null;
        protected Date timestamp = null;
        protected List<Object> fragments = new ArrayList<>();
        /**
         * Defaults to true so a message made of a single text entry is complete at once.
         * Begin-marker and image entries set it to false.
         */
        protected boolean isCompleteMessage = true;
        /**
         * Starts as the first entry's sequence number and is overwritten only by the end-marker
         * entry.
         */
        protected long persistentSequnceNo;
        protected String signature;
        protected List<String> listOfSignature = new ArrayList<>();
        /**
         * Gets one number for each text or data entry added, including begin and end marker
         * entries. File transfers add nothing.
         */
        protected List<Long> listOfPsn = new ArrayList<>();

        protected Message(ChatHistoryMessage message) {
            this.sender = message.getSender();
            this.timestamp = new Date(message.getTimeStamp());
            this.persistentSequnceNo = message.getPersistentSequenceNumber();
        }

        public void dispose(){
            this.sender = null;
            this.timestamp = null;
            this.fragments.clear();
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public STId getSender() {
            return sender;
        }

        /**
         * Joins only the String fragments, with no separator, and ignores images. For example,
         * fragments "a", an image, then "b" give "ab".
         */
        public String getText() {
            return fragments.stream().filter(o -> o instanceof String).map(o -> (String) o)
                    .collect(Collectors.joining(""));
        }

        public boolean hasData() {
            if(0 != fragments.stream().filter(o -> o instanceof byte[] || o instanceof DataMessage).count()){
                return true;
            } else {
                return false;
            }
        }

        public boolean isCompleteMessage() {
            return isCompleteMessage;
        }

        public void setCompleteMessage(boolean isCompleteMessage) {
            this.isCompleteMessage = isCompleteMessage;
        }

        public long getLatestPersistentSequnceNoOfLogicalMessage() {
            return persistentSequnceNo;
        }

        /**
         * Returns the image payloads in fragment order. Each DataMessage already holds bytes with
         * the first 13 removed by the accumulator's getData.
         */
        public List<byte[]> getData() {
            return fragments.stream().filter(o -> o instanceof byte[] || o instanceof DataMessage)
                    .map(o -> o instanceof DataMessage ? ((DataMessage) o).bytes : (byte[]) o).collect(Collectors.toList());
        }

        public String getLatestSignatureOfLogicalMessage() {
            return signature;
        }

        public List<String> getListOfSignature() {
            return listOfSignature;
        }

        public List<Long> getListOfPsn() {
            return listOfPsn;
        }

        @Override
        public String toString() {
            String result = "";
            try {
                // Prints the timestamp, sender id, total data byte count and text. Any exception,
                // such as a null sender after dispose, leaves the result as an empty string.
                result = String.format("[%s] [%s] [%d] [%s]", DATE_FORMAT.format(getTimestamp()), getSender().getId(),
                        hasData() ? getData().stream().mapToInt(bs -> bs.length).sum() : 0, getText());
            } catch (Exception e) {
                // ignore exceptions
            }
            return result;
        }
    }

    private boolean isValid(ChatHistoryMessage message) {
        return true;
    }

    /**
     * File transfer entries add nothing but still run the completion check. If no message is open,
     * that check does nothing.
     */
    private void processP2pAndNway(final ChatHistoryMessage message) {
        if (isValid(message)) {
            if (isFileTransfer(message)) {
                // file transfer messages are skipped
            } else if (isText(message)) {
                current.fragments.add(getText(message));
                addSignatureAndPSN(message, "");
            } else if (isData(message)) {
                handleComplexMessage((ChatHistoryDataMessage) message, "");
            }
        }
        checkCompleteUsingEvents();
    }

    /**
     * Unlike the unsigned variant, a text entry here sets current.signature even when the
     * signature is empty. The end marker sets it only when it is non-empty.
     */
    private void processP2pAndNway(final ChatHistoryMessage message, String signature) {
        if (isValid(message)) {
            if (isFileTransfer(message)) {
                // file transfer messages are skipped
            } else if (isText(message)) {
                current.fragments.add(getText(message));
                current.signature = signature;
                addSignatureAndPSN(message, signature);
            } else if (isData(message)) {
                handleComplexMessage((ChatHistoryDataMessage) message, signature);
            }
        }
        checkCompleteUsingEvents();
    }

    private boolean isText(ChatHistoryMessage message) {
        if (message.getMessageType() == ChatHistoryMessage.MessageType.TEXT_MESSAGE) {
            return true;
        }
        return false;
    }

    private boolean isData(ChatHistoryMessage message) {
        if (message.getMessageType() == ChatHistoryMessage.MessageType.DATA_MESSAGE) {
            return true;
        }
        return false;
    }

    /**
     * Only text entries can be file transfers: either the session id starts with FT_ or the text
     * starts with the action prefix. The cast happens only after isText passes.
     */
    private boolean isFileTransfer(ChatHistoryMessage message) {
        if (isText(message)
                && (message.getSessionId().startsWith("FT_") || ((ChatHistoryTextMessage) message).getText().startsWith(ImFileTransferActionCode))) {
            return true;
        }
        return false;
    }

    /**
     * Falls back to the raw text when the parser returns null.
     */
    private String getText(ChatHistoryMessage message) {
        String text = ChatWindowHistoryUiHelper.getChatMessageParsers()
                .parseChatHistoryMessage(((ChatHistoryTextMessage) message).getText());
        return text != null ? text : ((ChatHistoryTextMessage) message).getText();
    }

    /**
     * Drops the first 13 bytes. An array shorter than 13 makes copyOfRange throw.
     */
    private byte[] getData(ChatHistoryMessage message) {
        byte[] data = ((ChatHistoryDataMessage) message).getData();
        byte[] imgData = Arrays.copyOfRange(data, 13, data.length);
        return imgData;
    }

    enum State {
        MSG_START, MSG_END, IMAGE, NONE
    }

    /**
     * Reads the byte at index 15, so the payload needs at least 16 bytes. The two marker constants
     * map to MSG_START and MSG_END, and any other value means an image fragment. NONE is never
     * returned.
     */
    private State getState(final ChatHistoryDataMessage data) {
        String state = data.getData()[15] == BEGIN_MIXED_CONTENT ? "I_S"
                : data.getData()[15] == END_MIXED_CONTENT ? "I_E" : "I";
        return state.equals("I_E") ? State.MSG_END
                : state.equals("I_S") ? State.MSG_START : State.IMAGE;
    }

    /**
     * Example: a begin marker, text "hi", an image entry and an end marker yield one Message with
     * text "hi" and one image. Its listOfPsn has four entries, and the end entry's number is its
     * latest sequence number.
     */
    private void handleComplexMessage(final ChatHistoryDataMessage data, String signature) {
        switch (getState(data)) {
            case MSG_START:
                // The begin marker adds no fragment. It only holds the message open until the end
                // marker arrives.
                current.isCompleteMessage = false;
                addSignatureAndPSN(data, signature);
                break;
            case MSG_END:
                current.isCompleteMessage = true;
                if(null!=signature && !signature.isEmpty()){
                    current.signature = signature;
                }
                // The end entry's number replaces the one taken from the first entry, and the
                // Message exposes it as its latest sequence number.
                current.persistentSequnceNo = data.getPersistentSequenceNumber();
                addSignatureAndPSN(data, signature);
                break;
            case IMAGE:
                current.isCompleteMessage = false;
                DataMessage dataMessage = new DataMessage();
                dataMessage.bytes = getData(data);
                dataMessage.msgSubtype = "image";
                // Images go into the same fragments list as text, so their order relative to text
                // pieces is kept.
                current.fragments.add(dataMessage);
                addSignatureAndPSN(data, signature);
                break;
            default:
                break;
        }
    }

    /**
     * Null or empty signatures are not added, so listOfSignature can be shorter than listOfPsn.
     */
    private void addSignatureAndPSN(ChatHistoryMessage data, String signature) {
        current.getListOfPsn().add(data.getPersistentSequenceNumber());
        if (null != signature && !signature.isEmpty()) {
            current.getListOfSignature().add(signature);
        }
    }
}
