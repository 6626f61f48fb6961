/*
 * Static helpers that find, open and sort IM chat conversations through the chat plugin's
 * controller. A context object (an STId, a Person or a place id string) is classified by the
 * Context enum and turned into a predicate over the controller's current conversation ids. The
 * first id that matches leads to a window handler and then to a tabbed window. Opening a window
 * only posts a message event, and the polling lookup waits for a handler that is not yet found by
 * rescheduling a background job. Tab sorting shares one job reference, so a burst of sort requests
 * ends in a single sort.
 */
package com.ibm.collaboration.realtime.chatwindow.conversation;

import com.ibm.collaboration.realtime.chatwindow.ImChatController;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindow;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.internal.PeopleCacheMgr;
import com.ibm.rcp.realtime.livenames.ui.BusinessCard;
import com.lotus.sametime.core.types.STId;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * IM helper class encapsulates conversation management
 */
public class ImHelper {
    
    /**
     * Classifies a context object and converts between it and a string id; of tests the constants
     * in declaration order, and the first one whose is returns true wins.
     */
    public enum Context {
        
        ID {            
            @Override public boolean is(Object o) { return (o instanceof STId); }
            @Override public String str(Object o) { return ((STId) o).getId(); }
            // Builds an STId from the id and passes the first extra argument, cast to String, as
            // the second constructor argument when one is given.
            @Override public Object create(String id, Object...args) {
                return new STId(id, (args.length > 0) ? (String) args[0] : "");
            }
        },
        
        PERSON {
            @Override public boolean is(Object o) { return o instanceof Person; }
            // The string form of a Person is its contact id, not its getId value.
            @Override public String str(Object o) { return ((Person) o).getContactId(); }
        },
        
        PLACE {
            // Any String counts as a place id; str and create fall back to the base methods, which
            // cast to String and return the id unchanged.
            @Override public boolean is(Object o) { return o instanceof String; }
        };
        
        public abstract boolean is(Object o);
        
        public String str(Object o) { return (String) o; }
        
        public Object create(String id, Object...args) { return id; }

        /**
         * Returns null when no constant matches, including for a null argument since instanceof is
         * false for null; for example of("x") is PLACE and of(null) is null.
         */
        static Context of(Object o) { 
            return Arrays.asList(Context.values()).stream().filter(e -> e.is(o)).findFirst().orElse(null);
        }
        
        /**
         * Any failure, including the NullPointerException thrown when of returns null, yields
         * null, so log statements can pass any context without throwing.
         */
        static String toString(Object o) {
            try { return of(o).str(o); } catch (Exception e) { return null; }
        }
    }   
    
    static final Logger logger = Logger.getLogger(ImHelper.class.getName());

    /**
     * Delay in milliseconds before each retry of the handler lookup in getChatWindowHander.
     */
    private static final long HANDLER_TIMEOUT = 250;
    /**
     * Delay in milliseconds before a scheduled tab sort runs; a new request within this window
     * replaces the pending job.
     */
    private static final long SORT_DELAY = 100;
    
    /**
     * Resolve a person.  Any caller should handle the (not-so-edge) case of no distinct result.
     * @param contactId requested
     * @return resolved; null if unresolvable
     */
    public static Person resolveToPerson(String contactId, String communityId) {
        
        // Trims leading and trailing whitespace, so "  jdoe " is looked up as "jdoe"; contactId
        // must not be null.
        contactId = contactId.replaceAll("^\\s+|\\s+$", "");    // drop leading/trailing blanks
        if (logger.isLoggable(Level.FINE))
            logger.fine(String.format("resolve [%s]", contactId));
        
        // A blank id returns null without consulting PeopleUtil.
        Person person = (contactId.isEmpty()) ? null : PeopleUtil.getPerson(contactId, communityId);    // does not resolve blanks                            

        if (person == null) {
            if (logger.isLoggable(Level.FINE))
                logger.fine(String.format("no Person for [%s]", contactId));
        } else {
            if (logger.isLoggable(Level.FINE))
                logger.fine(String.format("person [%s]\n\tid [%s]\n\tcontact [%s]\n\tname [%s]\n\tdisplay [%s]", contactId,
                                    person.getId(), person.getContactId(), person.getName(), person.getDisplayName()));
            // When the cache reports that a lookup is needed, a data load is requested and then
            // waited on by polling.
            if (PeopleCacheMgr.getInstance().lookupNeeded(person)) {
                if (logger.isLoggable(Level.FINE))
                    logger.fine(String.format("lookup [%s]", person.getContactId()));
                PeopleUtil.getPeopleService().loadPersonData(new Person[]{ person });
                // The loop sleeps at most 50 times for 100 ms, about five seconds, and stops as
                // soon as directory info appears; with the && order the counter drops only while
                // info is still missing. An interrupt is swallowed and the wait continues, and the
                // person is returned whether or not the info arrived.
                int count = 50;
                while ((person.getDirectoryInfo() == null) && (count-- > 0))
                    try { Thread.sleep(100); } catch (InterruptedException e) {}        
                if (logger.isLoggable(Level.FINE))
                    logger.fine(String.format("loaded [%s]", person.getContactId()));
            } else {
                if (logger.isLoggable(Level.FINE))
                    logger.fine(String.format("cached [%s]", person.getContactId()));
            }
            if (logger.isLoggable(Level.FINE))
                logger.fine(String.format("return\n\tid [%s]\n\tcontact [%s]\n\tname [%s]\n\tdisplay [%s]", 
                                    person.getId(), person.getContactId(), person.getName(), person.getDisplayName()));
        }
        
        return person;
    }
    
    /**
     * Get current chat window controller
     */
    public static ImChatController getChatController() {
        // Every helper below reaches the controller through this call, and it is called again each
        // time rather than stored.
        return ImChatPlugin.getDefault().getImChatController();
    }
    
    /**
     * Get current conversations
     */
    public static List<String> getConversations()
    {
        // Starts as the immutable empty list, so a missing controller, null ids or an exception
        // all return an empty list, never null.
        List<String> cids = Collections.<String>emptyList();
        try {
            if (getChatController() != null)
                if (getChatController().getConversationIds() != null) {
                    // Arrays.asList gives a fixed-size list view over the returned array.
                    cids = Arrays.asList(getChatController().getConversationIds());
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // The per-conversation dump is built only at FINEST; at FINER only the count is logged.
        if (logger.isLoggable(Level.FINER)) {
            StringBuilder sb = new StringBuilder();
            if (logger.isLoggable(Level.FINEST)) {
                cids.stream().forEach(cid -> {
                    ImChatWindowHandler handler = getChatWindowHandler(cid);
                    List<Person> presence = Arrays.asList(handler.getParticipants());
                    sb.append(String.format("\n\t"
                                    + "[%s] 0x%08x"
                                    + "\n\t\tplace [%s]"
                                    + "\n\t\tcommunity [%s]"
                                    + "\n\t\tlocal [%s]"
                                    + "\n\t\tfirst [%s]"
                                    + "\n\t\t%d participants:%s", 
                                       handler.getConversationId(), handler.hashCode(),
                                       handler.getPlaceID(), 
                                       handler.getCommunityId(),
                                       handler.getLocalPartner().getContactId(), 
                                       handler.getFirstPartner().getContactId(),
                                       presence.size(), 
                                       presence.stream().map(p -> String.format("[%s] [%s]", 
                                                            p.getContactId(), p.getCommunityId())).sorted()
                                               .collect(Collectors.joining("\n\t\t\t", "\n\t\t\t", ""))));                    
                });
            }
            logger.finer(String.format("return %d conversations%s", cids.size(), sb.toString()));
        }
        
        return cids;
    }

    /**
     * Get first conversation satisfying predicate + log result
     */
    private static String getConversation(Predicate<String> predicate)
    {
        // First id in controller order whose handler satisfies the predicate, or null when none
        // does.
        String cid = getConversations().stream().filter(predicate).findFirst().orElse(null);
        
        if (logger.isLoggable(Level.FINER))
            logger.finer(String.format("return [%s]", cid));

        return cid;
    }
    
    /**
     * Test for local user.
     */
    private static boolean isLocalUser(String userId, String communityName)
    {
        // Compares the local user id of the named community with userId by calling equals on the
        // community's value.
        return CommunityUtil.getLocalUserId(CommunityUtil.getCommunity(communityName)).equals(userId);
    }
    
    /**
     * Detect conversation with single remote partner
     */
    private static boolean isSelfChat(ImChatWindowHandler handler)
    {
        // True for a window with exactly one remote partner and no place id; getConversation uses
        // it when the context names the local user.
        return ((handler.getRemotePartners().length == 1) && (handler.getPlaceID() == null));
    }
    
    /**
     * Get conversation based on context (STId, Person or place id).
     */    
    public static String getConversation(Object context)
    {
        // p stays null for an unsupported context, which skips the search and returns null.
        Predicate<String> p = null;
        String cid = null;
        
        if (Context.ID.is(context)) {
            // Matches a window with no place id in the STId's community: if the id is the local
            // user, the window must pass isSelfChat; otherwise getPartner must find the id in that
            // window.
            p = cid0 -> { 
                STId id = (STId) context;
                ImChatWindowHandler handler = getChatWindowHandler(cid0);
                boolean isLocal = isLocalUser(id.getId(), id.getCommunityName());
                return ((handler != null) && (handler.getPlaceID() == null) &&
                            handler.getCommunityId().equals(id.getCommunityName()) &&
                                    ((isLocal && isSelfChat(handler)) || 
                                     ((! isLocal) && (handler.getPartner(id.getId()) != null))));};
        } else if (Context.PERSON.is(context)) {
            // Same rule as the STId case, but the community comes from the Person, the local-user
            // test uses getContactId and the partner lookup uses getId.
            p = cid0 -> {
                Person local = (Person) context;
                ImChatWindowHandler handler = getChatWindowHandler(cid0);
                boolean isLocal = isLocalUser(local.getContactId(), local.getCommunityId());
                return ((handler != null) && (handler.getPlaceID() == null) &&
                            handler.getCommunityId().equals(local.getCommunityId()) &&
                                    ((isLocal && isSelfChat(handler)) || 
                                     ((! isLocal) && (handler.getPartner(local.getId()) != null))));};

        } else if (Context.PLACE.is(context)) {
            // A place context matches the window whose place id equals the string; windows with a
            // null place id never match.
            p = cid0 -> {
                ImChatWindowHandler handler = getChatWindowHandler(cid0);
                return ((handler != null) && (handler.getPlaceID() != null) 
                            && handler.getPlaceID().equals(context));};
            
        } else {
            if (logger.isLoggable(Level.WARNING))
                logger.warning(
                    String.format("unsupported context [%s] [%s]", 
                        context, (context == null) ? null : context.getClass().getName()));
        } 
        
        if (p != null)
            cid = getConversation(p);
        if (logger.isLoggable(Level.FINER))
            logger.finer(String.format("return [%s] for %s [%s]", cid, Context.of(context), Context.toString(context)));
        
        return cid;
    }
        
    public static ImChatWindowHandler getChatWindowHandler(String cid)
    {
        // A null id returns null without asking the controller, so a failed getConversation simply
        // becomes no handler.
        return (ImChatWindowHandler) (cid == null ? null : getChatController().getChatWindowHandler(cid));
    }
    
    /**
     * Get chat window handler for context.
     */
    public static ImChatWindowHandler getChatWindowHandler(Object context)
    {
        // Resolves in two steps, context to conversation id and id to handler, and either step may
        // give null.
        String cid = getConversation(context);
        ImChatWindowHandler handler = getChatWindowHandler(cid);
        
        if (logger.isLoggable(Level.FINER))
            logger.finer(String.format("return 0x%08x for %s [%s]", (handler != null) ? handler.hashCode() : 0, 
                            Context.of(context), Context.toString(context)));
        
        return handler;
    }
    
    /**
     * @see ImHelper#getChatWindowHandler(Object context)
     * 
     * Poll for expected handler, if needed.  The consumer is called once the handler is available.
     */
    public static void getChatWindowHander(Object context, Consumer<ImChatWindowHandler> consumer) {
        // When the handler is found at once, the consumer runs immediately on the caller's thread.
        ImChatWindowHandler handler = getChatWindowHandler(context);
        if (handler != null) {
            consumer.accept(handler);
        } else {
            if (logger.isLoggable(Level.FINER))
                logger.finer(String.format("[%s] polling handler...", context));
            // Otherwise a short-priority job reruns this whole method after HANDLER_TIMEOUT, so it
            // reschedules itself every 250 ms and the chain ends only once a handler is found; the
            // consumer then runs on the job's thread.
            Job job = new Job("chat window handler lookup") { @Override protected IStatus run(IProgressMonitor monitor) {
                getChatWindowHander(context, consumer); return Status.OK_STATUS; }};
            job.setPriority(Job.SHORT);
            job.schedule(HANDLER_TIMEOUT);
        }
    }
    
    public static void openChatWindow(Object context) {
        // Passes null for both community and crn; the place branch of the overload uses both.
        openChatWindow(context, null, null);
    }
    
    public static void openChatWindow(Object context, String community, String crn) {
        
        if (logger.isLoggable(Level.FINE))
            logger.fine(String.format("open chat window; %s [%s]", Context.of(context), Context.toString(context)));
        
        MessageEvent msg;
        // A place id opens a many-to-many conversation, and the same id is sent as both
        // conversationID and placeID.
        if (Context.PLACE.is(context)) {
            String placeId = Context.PLACE.str(context);
            // The local user's id is taken from the named community and wrapped in an STId, of
            // which only the id is sent.
            STId local = new STId(CommunityUtil.getCommunity(community).getUserId(), community);
            msg = new MessageEvent(MessageEventConstants.ManyToManyCreate);
            msg.setProperty("connectionUID", community);
            msg.setProperty("conversationID", placeId);
            // Without crn the display name falls back to a fixed placeholder text.
            msg.setProperty("displayName", crn != null ? crn : "Chat with ???");
            msg.setProperty("localID", local.getId());
            msg.setProperty("placeID", placeId);
            msg.setProperty("rejoinedAcrossSession", Boolean.TRUE);
        } else {
            Person person;
            // A Person is used as is; any other context must be an STId here, and it is resolved
            // through resolveToPerson, which can wait up to about five seconds.
            if (Context.PERSON.is(context))
                person = (Person) context;
            else 
                person = resolveToPerson(((STId) context).getId(), 
                                            ((STId) context).getCommunityName());
                                    
            // An unresolvable id ends the call after a warning, and no event is posted.
            if (person == null) {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning(String.format("no person for context [%s]", Context.toString(context)));
                return;
            }
            // The person case opens a one-to-one text connection carrying the community, the
            // contact id and the person's id.
            msg = new MessageEvent(MessageEventConstants.ImTextConnectionOpen);
            msg.setProperty("connectionUID", person.getCommunityId());
            msg.setProperty("partnerID", person.getContactId());
            msg.setProperty("partnerUID", person.getId());
            msg.setProperty("offlineChat", Boolean.TRUE);   // indicate offline chat intent
        }
        
        // FINER logs the full event through MessageEventSpy, while FINE logs only the event code.
        if (logger.isLoggable(Level.FINER))
            logger.finer(String.format("post open chat window event; %s [%s]\n\t%s", Context.of(context), Context.toString(context),
                MessageEventSpy.toString(msg)));
        else if (logger.isLoggable(Level.FINE))
            logger.fine(String.format("post open chat window event; %s [%s] [%s]", Context.of(context), Context.toString(context),
                            msg.getMessageEventCodeString()));

        // This method does not wait for a window; getChatWindowHander can be used to wait for the
        // matching handler.
        MessageProcessor.getInstance().postMessageEvent(msg);
    }
    
    public static boolean isChatWindowOpen(Object context)
    {
        // One immediate lookup with no polling.
        boolean isOpen = (getChatWindowHandler(context) != null);
        if (logger.isLoggable(Level.FINE))
            logger.fine(String.format("chat window %sopen %s", isOpen ? "" : "NOT ", context));
        
        return isOpen;
    }
    
    public static ImChatWindow getChatWindow(ImChatWindowHandler handler) {
        // A null handler yields null without touching the controller; otherwise the controller
        // finds the tabbed window that holds it.
        return (handler != null) ? getChatController().findTabbedWindow(handler) : null;
    }
    
    public static ImChatWindow getChatWindow(Object context) {
        ImChatWindow chatWindow = getChatWindow(getChatWindowHandler(context));
        if (logger.isLoggable(Level.FINER) && (chatWindow == null))
            logger.finer(String.format("chat window not found [%s]", context));

        return chatWindow;
    }
    
    /**
     * Throttle sorting of chat window tabs; a pending sort job is cancelled and a new one scheduled.
     */    
    static AtomicReference<Job> sortJob = new AtomicReference<Job>(null);
    
    /**
     * Null chat or comparator only logs and returns, leaving any pending sort job as it is.
     */
    public static void sortChatWindowTabs(ImChatWindow chat, Comparator<BusinessCard> comparator)
    {
        if (logger.isLoggable(Level.FINE))
            logger.fine("sort chat window tabs");
        
        if (chat == null) {
            if (logger.isLoggable(Level.FINE))
                logger.fine("null chat window");
        } else if (comparator == null) {
            if (logger.isLoggable(Level.FINE))
                logger.fine("null comparator");
        } else {
            // getAndUpdate swaps in a fresh job. A pending job is cancelled, and a job that is
            // already running cannot be cancelled and still completes. A new job is then scheduled
            // after SORT_DELAY. Example: calls at 0 ms and 50 ms cancel the first job, so one sort
            // runs at about 150 ms.
            sortJob.getAndUpdate(job -> {
                if (job != null)
                    if (job.cancel()) {
                        if (logger.isLoggable(Level.FINEST))
                            logger.finest("sort job cancelled");
                    } else {
                        if (logger.isLoggable(Level.FINEST))
                            logger.finest("sort job already running");
                    }
                
                job = new Job("sort chat window tabs") { @Override protected IStatus run(IProgressMonitor monitor) {
                    if (logger.isLoggable(Level.FINEST))
                        logger.finest("sort job running");
                    
                    // Read when the job runs; sort preference may have changed.
                    boolean sort = Conversations.getDefault().isSortEnabled();
                    if (logger.isLoggable(Level.FINER))
                        logger.finer(String.format("sort chat window tabs %s", sort ? "ENABLED" : "DISABLED"));
                    
                    // Sorting and the notification are handed to Util.execUi as one task; the
                    // sorted event fires even when sorting is disabled.
                    Util.execUi(() -> {
                        if (sort)
                            chat.sortCards(comparator);
                        fireConversationSorted(chat);
                    });
                    
                    // Clears the shared reference only if it still holds this job; if a newer
                    // request has replaced it, that newer job stays registered.
                    if (! sortJob.compareAndSet(this, null))
                        if (logger.isLoggable(Level.FINEST))
                            logger.finest("sort job already rescheduled");
                    
                    return Status.OK_STATUS;
                }};
                job.setPriority(Job.SHORT);
                job.schedule(SORT_DELAY);
                if (logger.isLoggable(Level.FINEST))
                    logger.finest("sort job scheduled");

                return job;
            });
        }
    }
        
    /**
     * Notification of conversation sort.
     */
    public static void fireConversationSorted(ImChatWindow chat)
    {
        // An anonymous MessageEvent subclass sets the chat property in its instance initializer
        // before the event is posted.
        MessageProcessor.getInstance().postMessageEvent(new MessageEvent(MessageEventConstants.ConversationsSorted) {{ setProperty("chat", chat); }});
    }
}
