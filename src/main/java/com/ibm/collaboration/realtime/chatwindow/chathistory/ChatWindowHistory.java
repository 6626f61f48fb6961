/*
 * Keeps one chat window's view of server-held chat history and fetches pages of it through
 * ChatHistoryManager.getDefault(), with each result delivered to a caller-supplied Consumer.
 * getRecentHistory asks for messages newer than latestHistory and moves all four window bounds;
 * getPriorHistory pages backwards from earliestPsn and moves only the earliest bounds;
 * getHistoryBetween moves only the timestamp bounds. The PSN bounds stay 0 until a recent or prior
 * query returns messages, so backward paging is anchored by whatever getRecentHistory found. Once
 * a backward query comes back empty, the noPriorHistory flag stops further backward queries for
 * the life of the object.
 */
package com.ibm.collaboration.realtime.chatwindow.chathistory;

import com.lotus.sametime.chat.history.protocol.ChatHistoryMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChatWindowHistory
{
    private static final Logger logger = Logger.getLogger(ChatWindowHistory.class.getName());
    
    /**
     * Used only to render the millisecond timestamps in log messages.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

    private static final int DEFAULT_HISTORY_SIZE = 10;
    
    private Object context;
    private String community;
    /**
     * Timestamp in milliseconds of the oldest message seen; moved by all three query methods when
     * they get messages.
     */
    long earliestHistory = 0L;
    /**
     * Sequence number of the oldest message seen and the anchor for getPriorHistory; 0 until a
     * recent or prior query returns messages.
     */
    protected long earliestPsn = 0L;
    protected long lastestPsn = 0L; 
    /**
     * Starts at 0, so the first getRecentHistory asks for everything since the epoch, capped by
     * the limit.
     */
    long latestHistory = 0L;
    /**
     * Set only in the getPriorHistory callback and never cleared here, so once true every later
     * getPriorHistory answers empty without a query.
     */
    boolean noPriorHistory = false;
    /**
     * Holds the size used when a query is made with a limit of 0; kept at 1 or more by the
     * constructor and setHistorySize.
     */
    private AtomicInteger historySize = new AtomicInteger();
    
    /**
     * Create a chat window history; a non-positive size is raised to 1.
     */
    public ChatWindowHistory(Object context, String community, int historySize)
    {
        // For example, a size of -3 or 0 becomes 1, while 25 is kept.
        int hs = historySize > 0 ? historySize : 1;
        if (logger.isLoggable(Level.FINE))
        {
            logger.fine(String.format("[%s] create chat window history, limit %d [%s]", context, hs, community));
        }
        this.context = context;
        this.community = community;
        this.historySize.set(hs);
    }
    
    public ChatWindowHistory(Object context, String community)
    {
        this(context, community, DEFAULT_HISTORY_SIZE);
    }
    
    /**
     * Only logs; no state is released and the object can still be queried afterwards.
     */
    public void dispose()
    {
        if (logger.isLoggable(Level.FINE))
        {
            logger.fine(String.format("[%s] dispose chat window history [%s]", context, community));
        }
    }
    
    /**
     * Get the default history size.
     */
    public int getHistorySize()
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.finer(String.format("default history size [%d]", historySize.get()));
        }
        return historySize.get();
    }
    
    /**
     * Set the default history size.
     */
    public void setHistorySize(int historySize)
    {
        if (logger.isLoggable(Level.FINE))
        {
            logger.fine(String.format("set history size; [%d] -> [%d]", this.historySize.get(), historySize));
        }
        // Non-positive values are ignored, so setHistorySize(0) leaves the previous size in place.
        if (historySize > 0)
        {
            this.historySize.set(historySize);
        }
    }
    
    /**
     * Get the recent history from the chat history service.
     */
    public void getRecentHistory(final int limit, final long gmtOffset, final long offsetSecs, final Consumer<List<ChatHistoryMessage>> consumer)
    {
        // Only a limit of exactly 0 selects the configured size; any other value is passed to the
        // query unchanged.
        int qlimit = limit != 0 ? limit : getHistorySize();
        if (logger.isLoggable(Level.FINE))
        {
            logger.fine(String.format("[%s] get %d recent messages since [%s]", context, qlimit, DATE_FORMAT.format(new Date(this.latestHistory))));
        }
        try
        {
            ChatHistoryManager.getDefault().querySince(community, context, this.latestHistory, qlimit, gmtOffset, offsetSecs, new Consumer<List<ChatHistoryMessage>>()
            {
                @Override
                public void accept(final List<ChatHistoryMessage> messages)
                {
                    if (logger.isLoggable(Level.FINE))
                    {
                        logger.fine(String.format("[%s] %d messages since [%s]", context, messages.size(), DATE_FORMAT.format(new Date(latestHistory))));
                    }
                    // The list is taken as oldest first: the first element sets the earliest
                    // bounds and the last sets the latest ones, e.g. PSNs 40..49 give earliestPsn
                    // 40 and lastestPsn 49.
                    if (!messages.isEmpty())
                    {
                        earliestPsn = messages.get(0).getPersistentSequenceNumber();
                        lastestPsn = messages.get(messages.size() - 1).getPersistentSequenceNumber();
                        earliestHistory = messages.get(0).getTimeStamp();
                        // Advancing latestHistory makes the next getRecentHistory ask only for
                        // messages after the newest one already seen.
                        latestHistory = messages.get(messages.size() - 1).getTimeStamp();

                        if (logger.isLoggable(Level.FINE))
                        {
                            logger.fine(String.format("[%s] messages between [%s]:[%s]", context,  DATE_FORMAT.format(new Date(earliestHistory)),  DATE_FORMAT.format(new Date(latestHistory))));
                        }
                        if (logger.isLoggable(Level.FINE))
                        {
                            logger.fine(String.format("[%s] messages between [%d]:[%d]", context, earliestPsn, lastestPsn));
                        }
                    }
                    // Bounds are updated before the consumer runs, so a failing consumer cannot
                    // leave them stale; its exception is printed and swallowed.
                    try
                    {
                        consumer.accept(messages);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });                        
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Get the history between two times from the chat history service.
     */
    public void getHistoryBetween(final long startTime, final long endTime, final Consumer<List<ChatHistoryMessage>> consumer)
    {
        if (logger.isLoggable(Level.FINE))
        {
            logger.fine(String.format("[%s] get recent messages between [%d] and [%d]", context, startTime, endTime));
        }
        try
        {
            ChatHistoryManager.getDefault().queryBetween(community, context, startTime, endTime, new Consumer<List<ChatHistoryMessage>>()
            {
                @Override
                public void accept(final List<ChatHistoryMessage> messages)
                {
                    if (logger.isLoggable(Level.FINE))
                    {
                        // Logs the latestHistory from before this result is applied.
                        logger.fine(String.format("[%s] %d messages since [%s]", context, messages.size(), DATE_FORMAT.format(new Date(latestHistory))));
                    }
                    if (!messages.isEmpty())
                    {
                        // Only the timestamp bounds move here; earliestPsn and lastestPsn stay as
                        // they were, so getPriorHistory still pages from the last sequence number
                        // found by a recent or prior query.
                        earliestHistory = messages.get(0).getTimeStamp();
                        latestHistory = messages.get(messages.size() - 1).getTimeStamp();
                        if (logger.isLoggable(Level.FINE))
                        {
                            logger.fine(String.format("[%s] messages between [%s]:[%s]", context,  DATE_FORMAT.format(new Date(earliestHistory)),  DATE_FORMAT.format(new Date(latestHistory))));
                        }
                    }
                    // Called for an empty range too, as getRecentHistory does, so the caller
                    // always hears back once the query answers.
                    try
                    {
                        consumer.accept(messages);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });                        
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Get prior history from the chat history service.
     */
    public void getPriorHistory(final int limit, final Consumer<List<ChatHistoryMessage>> consumer)
    {
        // As in getRecentHistory, a limit of 0 means the configured history size.
        int qlimit = limit != 0 ? limit : getHistorySize();
        
        if (this.noPriorHistory)
        {
            if (logger.isLoggable(Level.FINE))
            {
                logger.fine(String.format("[%s] prior chat history exhausted [%s]", context, DATE_FORMAT.format(new Date(this.earliestHistory))));
            }
            // Answers synchronously with an empty list and no query, and outside any try, so an
            // exception from the consumer reaches the caller.
            consumer.accept(Collections.<ChatHistoryMessage>emptyList());
        }
        else
        {
            if (logger.isLoggable(Level.FINE))
            {
                logger.fine(String.format("[%s] get %d prior messages before [%s]", context, qlimit, DATE_FORMAT.format(new Date(this.earliestHistory))));
            }
            try
            {
                // Asks for up to qlimit messages before earliestPsn; e.g. earliestPsn 40 and
                // qlimit 10 might return PSNs 30..39.
                ChatHistoryManager.getDefault().queryBefore(community, context, this.earliestPsn, qlimit, new Consumer<List<ChatHistoryMessage>>()
                {
                    @Override
                    public void accept(final List<ChatHistoryMessage> messages)
                    {
                        if (logger.isLoggable(Level.FINE))
                        {
                            logger.fine(String.format("[%s] %d messages before [%s]", context, messages.size(), DATE_FORMAT.format(new Date(earliestHistory))));
                        }
                        // An empty page marks history as exhausted, so the next call takes the
                        // early empty answer.
                        if (messages.isEmpty())
                        {
                            noPriorHistory = true;
                        }
                        else
                        {
                            // The old bounds are kept only so the log lines can show the range
                            // just added.
                            long earliestTs = earliestHistory;
                            long earliestPn = earliestPsn;
                            
                            // Only the earliest bounds move, since these messages all lie before
                            // the current window; in the example earliestPsn goes from 40 to 30.
                            earliestHistory = messages.get(0).getTimeStamp();
                            earliestPsn = messages.get(0).getPersistentSequenceNumber();
    
                            if (logger.isLoggable(Level.FINE))
                            {
                                logger.fine(String.format("[%s] messages between [%s]:[%s]", context, DATE_FORMAT.format(new Date(earliestTs)), DATE_FORMAT.format(new Date(earliestHistory))));
                            }
                            if (logger.isLoggable(Level.FINE))
                            {
                                logger.fine(String.format("[%s] messages between [%d]:[%d]", context, earliestPn, earliestPsn));
                            }
                        }
                        // The consumer sees the messages after the bounds are updated, so it may
                        // call getPriorHistory again to fetch the next older page.
                        try
                        {
                            consumer.accept(messages);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        // Checked after the consumer so exhaustion is logged once this page,
                        // possibly empty, has been delivered.
                        if (noPriorHistory)
                        {
                            if (logger.isLoggable(Level.FINE))
                            {
                                logger.fine(String.format("[%s] prior chat history exhausted for time [%s] and persistent sequnce no [%d] ", context, 
                                        DATE_FORMAT.format(new Date(earliestHistory)), earliestPsn));
                            }
                        }
                    }
                });                        
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
