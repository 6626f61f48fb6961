/*
 * Serves as the chat input area: an SWT StyledText that keeps a set of pending formatting choices
 * (bold, italic, underline, strikeout, colors, font) and applies them either to the current
 * selection at once or, through the extended-modify listener, to the next text typed. Embedded
 * objects such as pasted images and file placeholders sit in a uid-keyed table and appear in the
 * text as one-character ImageStyleRanges; the verify listeners destroy them when their character
 * is deleted. getMixedContent, getHTML and getPlainText walk the characters and the style ranges
 * that start at each offset to turn the text into HTML strings with DataMessage image payloads, a
 * single HTML snippet, or plain text. The doStyles flag is shared by the setters and the modify
 * listener: a setter called with no selection sets it so that the next insertion gets the pending
 * style. updateStyleControls reads the style at the caret back into the pending state and notifies
 * the registered property-change listeners.
 */
package com.ibm.collaboration.realtime.chatwindow.ui;

import com.ibm.collaboration.realtime.annotate.AnnotatedRange;
import com.ibm.collaboration.realtime.annotate.AnnotationManager;
import com.ibm.collaboration.realtime.annotate.AnnotationProviderManager;
import com.ibm.collaboration.realtime.annotate.ImageStyleRange;
import com.ibm.collaboration.realtime.annotate.InvisibleStyleRange;
import com.ibm.collaboration.realtime.annotate.LinkRange;
import com.ibm.collaboration.realtime.chat.bubble.HTMLJobFactory;
import com.ibm.collaboration.realtime.chat.logging.IChatLoggingService;
import com.ibm.collaboration.realtime.chat.logging.IChatTranscript;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowPreferences;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowUtil;
import com.ibm.collaboration.realtime.chatwindow.addon.Embeddable;
import com.ibm.collaboration.realtime.chatwindow.addon.FileEmbeddable;
import com.ibm.collaboration.realtime.chatwindow.addon.ImageFileEmbeddable;
import com.ibm.collaboration.realtime.chatwindow.chathistory.ChatHistoryAccumulator;
import com.ibm.collaboration.realtime.chatwindow.strings.LogMessages;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.ui.dnd.DragAndDropSupportRegistry;
import com.ibm.collaboration.realtime.ui.dnd.ExtendibleDragSourceListener;
import com.ibm.collaboration.realtime.ui.dnd.ExtendibleDropTargetListener;
import com.ibm.collaboration.realtime.ui.dnd.TransferOperationContext;
import com.ibm.collaboration.realtime.ui.util.AnimatedGifTimer;
import com.ibm.collaboration.realtime.ui.util.BitmapDecoder;
import com.ibm.collaboration.realtime.ui.util.ChatTextTransfer;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.util.DataMessage;
import com.ibm.collaboration.realtime.util.FileUtils;
import com.ibm.collaboration.realtime.util.OSUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.IME;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;

/**
 * The widget holds the text itself; the style ranges attached to it carry visual formatting and,
 * through the AnnotatedRange subclasses, links, emoticons and embedded images, which is what the
 * serializers below read.
 */
public class StyledTextChatArea extends StyledText
{
	
	private static final Logger logger = Logger.getLogger(StyledTextChatArea.class.getName());
	
	
	/**
	 * The four toggles below are the pending formatting; getFontStyle combines bold and italic
	 * into SWT style bits for new text, while underline and strikeout are copied straight onto
	 * StyleRange flags.
	 */
	private boolean isBoldOn = false;

	private boolean isItalicOn = false;

	private boolean isUnderlineOn = false;

	private boolean isStrikeOn = false;

	/**
	 * Set by resetControls after one reset while rich text is disabled, so the reset is done once;
	 * cleared again when rich text is on.
	 */
	private boolean resetToDefaultFont = false;

	/**
	 * Null means no explicit color, so a range built from it draws in the widget's own foreground;
	 * the background field below works the same way.
	 */
	private Color currForegroundColor = null;

	private Color currBackgroundColor = null;

	/**
	 * Font given to newly typed text; setBold, setItalic and changeFontSize replace it with a
	 * derived font from createFont when there is no selection.
	 */
	private Font currFont = null;

	public static final String STYLE = "style";

	public static final String PREF_DISABLE_INLINE_IME = "disableInlineIME";

	/**
	 * An ImageStyleRange whose replacementText equals this value and whose plainText equals
	 * FILETRANSFERPLAINTEXT (case ignored) marks a file-transfer placeholder, which getHTML and
	 * getMixedContent leave out of their output.
	 */
	public static final String FILETRANSFERREPLACETEXT = "filetransfer";

	public static final String FILETRANSFERPLAINTEXT = "";

	/**
	 * When true, the modify listener styles the next inserted span with the pending formatting and
	 * then clears the flag; the setters, resetControls, addEmbeddableObject and the Shift+Alt key
	 * set it.
	 */
	private boolean doStyles = false;

	/**
	 * Created on first addPropertyChangeListener; cleared and set to null when the widget is
	 * disposed.
	 */
	private ArrayList<IPropertyChangeListener> listeners;

	/**
	 * Display images from embedded objects, kept until disposal because an image cannot be
	 * disposed while a style range still draws it.
	 */
	private ArrayList<Resource> resourcesToDispose;

	/**
	 * Keyed by the uid stored in each ImageStyleRange; null until addEmbeddableObject first runs,
	 * which is why the readers test it for null.
	 */
	private Hashtable<String, Embeddable> embeddedObjects;

	/**
	 * Its contents file's parent folder is where addEmbeddableObject saves generated JPEG files
	 * while chat logging is active.
	 */
	private IChatTranscript chatTranscript;

	private boolean isRichTextEnabled = true;

	/**
	 * May be null when the two-argument constructor is used; paste then does nothing at all.
	 */
	private final ImChatWindowHandler handler;

	/**
	 * Built with this widget as owner and also disposed in the dispose listener, so every font and
	 * color created through it lives only as long as the widget.
	 */
	private final LocalResourceManager resouceManager;

	private final AnnotationManager annotationManager;

	/**
	 * Name reported to assistive technology; when null, the accessible listener falls back to
	 * Messages.type_your_text.
	 */
	private String accText = null;

	public StyledTextChatArea(Composite parent, int style)
	{
		this(parent, style, null);
	}

	public StyledTextChatArea(Composite parent, int style, ImChatWindowHandler handler)
	{

		super(parent, style);

		// The current widget font seeds the pending font so new text has a base before any setFont
		// call.
		resouceManager = new LocalResourceManager(JFaceResources.getResources(parent.getDisplay()), this);

		this.currFont = getFont();

		// ChatText Drop Support
		TransferOperationContext transferContext = new TransferOperationContext()
		{
			public Control getControl()
			{
				return StyledTextChatArea.this;
			}
		};
		// Both the drop target and the drag source get their listeners from the shared context,
		// and the registry loads every transfer type it knows onto each.
		final DropTarget dropTarget = new DropTarget(this, DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK);
		dropTarget.addDropListener(new ExtendibleDropTargetListener(transferContext));
		DragAndDropSupportRegistry.getInstance().loadTransfers(dropTarget);

		// Drag
		final DragSource dragSource = new DragSource(this, DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK);
		dragSource.addDragListener(new ExtendibleDragSourceListener(transferContext));
		DragAndDropSupportRegistry.getInstance().loadTransfers(dragSource);

		// Runs after each text change: e.start and e.length give the inserted span and
		// e.replacedText the removed text. If doStyles is set, the new span gets the pending
		// style; otherwise existing plain ranges that touch the change are stretched so typed text
		// continues their formatting.
		addExtendedModifyListener(new ExtendedModifyListener()
		{
			public void modifyText(ExtendedModifyEvent e)
			{

				// While the annotation manager asks to keep style, an insertion that starts with
				// whitespace arms doStyles, so text typed after a space is styled from the pending
				// state.
				if (annotationManager.getIsKeepStyle())
				{
					if (getText().length() > e.start && Character.isWhitespace(getText().charAt(e.start)))
					{
						doStyles = true;
					}
					// need this so style range before url (<a)
					// does not get bleed into the url>
				}
				// Text inserted right at the start of a LinkRange is never styled, so formatting
				// does not merge into the link.
				if (isLink(e.start))
				{
					doStyles = false;
				}

				// style new text
				if (doStyles)
				{
					if (e.length > 0)
					{
						// get style range at offset (divider between old text
						// and user entered text)
						int fontStyle = getFontStyle();
						// Default range from the pending colors and style; it is replaced below
						// when text already has a range at the insertion point.
						StyleRange styleRange =
							new StyleRange(e.start, e.length, currForegroundColor, currBackgroundColor,
											fontStyle);

						if (getText() != null && getText().length() > 0)
						{
							// Reusing the range found at the insertion point keeps the
							// neighbouring colors and font; only its font style is swapped for the
							// pending one.
							StyleRange tempRange = getStyleRangeAtOffset(e.start);
							if (tempRange != null)
							{
								styleRange = tempRange;
								styleRange.fontStyle = fontStyle;
							}
						}
						if (currFont != null)
						{
							styleRange.font = currFont;
							// Bold or italic needs a font of its own: with currFont Arial 10 and
							// fontStyle BOLD, createFont returns Arial 10 bold from the resource
							// manager.
							if (fontStyle != 0)
							{
								FontData fontData = currFont.getFontData()[0];
								styleRange.font = createFont(fontData.getName(), fontData.getHeight(), fontStyle);
							}
						}
						styleRange.underline = isUnderlineOn;
						styleRange.strikeout = isStrikeOn;
						// Applying and then clearing both flags limits the pending style to this
						// one insertion; later typing grows the range through the else branch.
						setStyleRange(styleRange);
						doStyles = false;
						annotationManager.setIsKeepStyle(false);
					}
				}
				else
				{
					// Possible punctuation typed after Urls etc...
					StyleRange[] styleRanges = getStyleRanges();
					if (styleRanges != null)
					{
						for (int i = 0; i < styleRanges.length; i++)
						{
							// AnnotatedRanges (urls etc...) do not have their
							// range length expanded
							if (!(styleRanges[i] instanceof AnnotatedRange))
							{

								StyleRange tempRange = styleRanges[i];
								if (annotationManager.getIsKeepStyle())
								{
									// The change must start inside the range or right at its end,
									// and e.length must be nonzero, which excludes pure deletions.
									// Example: a range at start 5 with length 3 covers offsets 5
									// to 7; typing at 8 still matches because 8 equals 5 plus 3.
									if (e.start >= tempRange.start
													&& e.start <= tempRange.start + tempRange.length
													&& e.start != e.start + e.length)
									{
										// < e.start + e.length if inserting text
										int newLength = 0;
										// In keep-style mode a pure insertion adds one character;
										// a replacement adds the net change plus one. Example:
										// typing two characters over one selected character gives
										// 2 minus 1 plus 1, so the range grows by 2.
										if (e.replacedText.length() == 0)
										{
											newLength = 1;
										}
										else
										{
											newLength = e.length - e.replacedText.length() + 1;
										}
										tempRange.length += newLength;

										// shrink by one when more than one
										// character was inserted in front of
										// a LinkRange
										if (e.length > 1 && styleRanges.length > i + 1
														&& styleRanges[i + 1] instanceof LinkRange)
										{
											tempRange.length--;
										}

										// ignore ranges that no longer fit the text
										try
										{
											// A stretched range can end past the text;
											// setStyleRange then throws IllegalArgumentException
											// and the range is left as it was.
											setStyleRange(tempRange);
										}
										catch (IllegalArgumentException iae)
										{
											// Do nothing - see comment above
										}
										annotationManager.setIsKeepStyle(false);
									}
								}
								else
								{
									if (e.start >= tempRange.start
													&& e.start <= tempRange.start + tempRange.length
													&& e.start != e.start + e.length)
									{
										// < e.start + e.length if inserting text
										tempRange.length += e.length - e.replacedText.length();
									}

									// ignore ranges that no longer fit the text
									try
									{
										setStyleRange(tempRange);
									}
									catch (IllegalArgumentException iae)
									{
										// Do nothing - see comment above
									}
								}
							}
						}
					}

					// After everything is deleted the pending style is armed, so the first
					// character typed into an empty area gets it.
					if (getText() != null && getText().length() == 0)
					{
						doStyles = true;
					}
					else
					{
						// Typing right after an embedded image gets the pending style, because the
						// image range itself is never stretched to cover new text.
						StyleRange range[] = getStyleRanges();
						if (range != null)
						{
							for (StyleRange r : range)
							{
								if (r instanceof ImageStyleRange && e.start == r.start + r.length)
								{
									doStyles = true;
								}
							}
						}
					}
				}

			}
		});

		addTraverseListener(new TraverseListener()
		{

			public void keyTraversed(TraverseEvent e)
			{
				// Arrow-key traversal moves the caret, so the pending state is reloaded from the
				// text there.
				if (e.detail == SWT.TRAVERSE_ARROW_NEXT || e.detail == SWT.TRAVERSE_ARROW_PREVIOUS)
				{
					updateStyleControls();
				}
			}
		});

		this.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent keyEvent)
			{
				// These keys move the caret, delete, select all or paste without typing a
				// character, so the style controls are refreshed from the new caret position.
				if (keyEvent.keyCode == SWT.ARROW_DOWN || keyEvent.keyCode == SWT.ARROW_UP
								|| keyEvent.keyCode == SWT.DEL || keyEvent.keyCode == SWT.BS
								// command-a
								|| ((keyEvent.stateMask & SWT.COMMAND) != 0 && keyEvent.keyCode == 97)
								// command key pressed alone
								|| (keyEvent.keyCode == SWT.COMMAND && keyEvent.stateMask == 0 && keyEvent.character == 0)
								// command-v
								|| ((keyEvent.stateMask & SWT.COMMAND) != 0 && keyEvent.keyCode == 118))
				{
					updateStyleControls();
				}
			}
		});

		addVerifyListener(new VerifyListener()
		{
			// Runs before a replacement is applied while text is selected. Every offset in the
			// selection is checked; for each image found, its embeddable is destroyed and removed
			// from the table and any animation timer is cancelled. Offsets without a range raise
			// exceptions that are ignored.
			public void verifyText(VerifyEvent event)
			{
				// if selection, then delete embedded objects within selection
				if (getSelectionCount() > 0)
				{
					Point p = StyledTextChatArea.this.getSelectionRange();
					ImageStyleRange tempRange;
					for (int i = p.x; i < p.x + p.y; i++)
					{
						try
						{
							StyleRange range = StyledTextChatArea.this.getStyleRangeAtOffset(i);
							if (range instanceof ImageStyleRange)
							{
								tempRange = (ImageStyleRange) range;
								// The containsKey test means an object is destroyed at most once
								// even when its range is reached again, by this loop or by the
								// verify-key listener below.
								if (tempRange.uid != null && embeddedObjects.containsKey(tempRange.uid))
								{

									Embeddable e = embeddedObjects.get(tempRange.uid);
									e.destroy();
									embeddedObjects.remove(tempRange.uid);
								}
								if (tempRange.runnable != null)
								{
									tempRange.runnable.cancel();
									AnimatedGifTimer.cancelTask(StyledTextChatArea.this, tempRange.runnable);
								}

								event.doit = true;
							}
						}
						catch (Exception e)
						{
							// Ignore
						}
					}
				}

			}

		});

		// Read once here, so a later change of this setting does not reach an existing widget.
		final boolean disableBidirectionalChatTyping = ImChatPlugin.getDisableBidirectionalChatTyping();

		if (logger.isLoggable(Level.FINER))
		{
			logger.finer("DisableBidirectionalChatTyping: " + disableBidirectionalChatTyping);
		}

		// Runs before a keystroke is applied to the text, so embedded objects can be cleaned up
		// before their placeholder character disappears.
		addVerifyKeyListener(new VerifyKeyListener()
		{
			// remove embeddables when pressing delete or backspace, even if
			// embeddables are not selected
			public void verifyKey(VerifyEvent event)
			{
				// Shift+Alt: keep applying the current styles
				if ((event.stateMask & SWT.SHIFT) != 0 && event.keyCode == SWT.ALT
								|| (event.stateMask & SWT.ALT) != 0 && event.keyCode == SWT.SHIFT)
				{
					doStyles = true;
				}
				// Shift+Ctrl switches the direction of text; swallow it when
				// bidirectional typing is disabled
				else if ((((event.stateMask & SWT.SHIFT) != 0 && event.keyCode == SWT.CTRL) || ((event.stateMask & SWT.CTRL) != 0 && event.keyCode == SWT.SHIFT))
								&& disableBidirectionalChatTyping)
				{
					event.doit = false;
				}

				// Both keys take the same path, first for a caret with no selection, then for a
				// selected span.
				if (event.character == SWT.BS || event.character == SWT.DEL)
				{
					// delete one character on the left if backspace, right if
					// delete and nothing else is selected, then return
					Point p = StyledTextChatArea.this.getSelectionRange();
					int startSelection = p.x;
					int endSelection = p.x + StyledTextChatArea.this.getSelectionCount();

					if (startSelection == endSelection)
					{
						try
						{
							// Backspace targets the character left of the caret and Delete the one
							// under it: with the caret at 4, Backspace checks offset 3 and Delete
							// offset 4. Backspace at offset 0 gives -1 and is skipped.
							int location = event.character == SWT.BS ? startSelection - 1 : startSelection;
							if (location >= 0)
							{
								StyleRange range = StyledTextChatArea.this.getStyleRangeAtOffset(location);
								if (range instanceof ImageStyleRange)
								{
									ImageStyleRange tempRange = (ImageStyleRange) range;
									if (tempRange.uid != null && embeddedObjects.containsKey(tempRange.uid))
									{

										Embeddable e = embeddedObjects.get(tempRange.uid);
										e.destroy();
										embeddedObjects.remove(tempRange.uid);
									}
									if (tempRange.runnable != null)
									{
										tempRange.runnable.cancel();
										AnimatedGifTimer.cancelTask(StyledTextChatArea.this, tempRange.runnable);
									}
								}
								event.doit = true;
							}
						}
						catch (Throwable t)
						{
							logger.log(Level.FINER, t.getMessage(), t);
						}
						// Returning here keeps the selection loop below from running when nothing
						// is selected.
						return;
					}
					// With a selection, each offset is cleaned up the same way as in the verify
					// listener; whichever runs first removes the object from the table.
					for (int i = startSelection; i < endSelection; i++)
					{
						try
						{
							StyleRange range = StyledTextChatArea.this.getStyleRangeAtOffset(i);
							if (range instanceof ImageStyleRange)
							{
								ImageStyleRange tempRange = (ImageStyleRange) range;
								if (tempRange.uid != null && embeddedObjects.containsKey(tempRange.uid))
								{

									Embeddable embeddedObject = embeddedObjects.get(tempRange.uid);
									embeddedObject.destroy();
									embeddedObjects.remove(tempRange.uid);
								}
								if (tempRange.runnable != null)
								{
									tempRange.runnable.cancel();
									AnimatedGifTimer.cancelTask(StyledTextChatArea.this, tempRange.runnable);
								}
							}
							event.doit = true;
						}
						catch (Throwable t)
						{
							logger.log(Level.FINER, t.getMessage(), t);
						}
					}
				}
			}
		});

		addMouseListener(new MouseAdapter()
		{
			public void mouseDown(MouseEvent event)
			{
				// A right click opens the context menu, so it leaves the pending style alone.
				if (!SwtUtils.rightClick(event)) updateStyleControls();
			}
		});

		addDisposeListener(new DisposeListener()
		{

			public void widgetDisposed(DisposeEvent arg0)
			{
				dragSource.dispose();
				dropTarget.dispose();
				// The images kept by addToDispose are freed only now, once no range can still draw
				// them.
				if (resourcesToDispose != null)
				{
					for (Resource resource : resourcesToDispose)
					{
						if (resource.isDisposed() == false)
						{
							resource.dispose();
						}
					}
				}
				resourcesToDispose = null;
				if (listeners != null)
				{
					listeners.clear();
					listeners = null;
				}
				// Frees every font and color created through createFont, selectForegroundColor and
				// selectBackgroundColor.
				resouceManager.dispose();
			}
		});

		// On a system settings change the handler gets the system list foreground when high
		// contrast is on, and the color stored in the preferences otherwise.
		addListener(SWT.Settings, new Listener()
		{
			public void handleEvent(Event e)
			{
				if (Display.getDefault().getHighContrast())
				{
					StyledTextChatArea.this.handler.updateColor(Display.getDefault().getSystemColor(SWT.COLOR_LIST_FOREGROUND).getRGB());
				}
				else
				{
					// reset to preferences
					StyledTextChatArea.this.handler.updateColor(ChatWindowPreferences.getFontColorFromPrefs(ImChatPlugin.getDefault().getPreferenceStore(),
									false));
				}
			}
		});

		getAccessible().addAccessibleListener(new AccessibleAdapter()
		{ // caret is not exposed to a11y, so we expose the text instead...
			public void getName(AccessibleEvent e)
			{
				// The caret is not exposed to assistive technology, so a settable name or the
				// type-your-text prompt is reported instead.
				e.result = accText != null ? accText : Messages.type_your_text;
			}
		});

		getAccessible().addAccessibleControlListener(new AccessibleControlAdapter()
		{ // caret is not exposed to a11y, so we expose the text instead...
			public void getValue(AccessibleControlEvent e)
			{
				// With embedded objects present, the value is the file name of a FileEmbeddable in
				// the table; with several, the last one the Hashtable iteration yields wins, and
				// if none is a FileEmbeddable the result is left untouched. Without embedded
				// objects the plain widget text is reported.
				if (hasEmbeddableObjects())
				{
					Iterator<Embeddable> embeddedObjectinerator = embeddedObjects.values().iterator();
					while (embeddedObjectinerator.hasNext())
					{
						Embeddable embeddedObject = embeddedObjectinerator.next();
						if (embeddedObject instanceof FileEmbeddable)
						{
							e.result = ((FileEmbeddable) embeddedObject).getFileName();
						}
					}
				}
				else
				{
					e.result = getText();
				}
			}
		});
		// Assigned after the listeners above are registered; they read it only when events fire,
		// by which time it is set.
		annotationManager = AnnotationManager.getAnnotationManager(this);

		// Cancel timer and dispose Image when it is deleted off the menu (either
		// the delete by keyboard or text menu)
		final MenuItem[] items = getMenu() == null ? new MenuItem[0] : getMenu().getItems();
		for (int x = 0; x < items.length; x++)
		{
			if (items[x].getText().compareTo(com.ibm.collaboration.realtime.ui.strings.Messages.delete) == 0)
			{
				items[x].addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						clearEmbeddableObjects(false, true);
					}
				});
				break;
			}
		}

		Locale defaultLocale = Locale.getDefault();
		// A Hebrew or Arabic default locale, or the rtl orientation property, sets bidi, which
		// makes the serializers open an alignment span even when there is no font style to write.
		if (defaultLocale.getLanguage().equals((new Locale("he", "", "")).getLanguage())
						|| defaultLocale.getLanguage().equals((new Locale("ar", "", "")).getLanguage()))
		{
			bidi = true;
		}
		if ("rtl".equals(System.getProperty("eclipse.orientation")))
		{
			bidi = true;
		}

		// On Windows only, when this preference is set, a new IME with style 0 is installed on the
		// widget; any failure is logged at FINE and ignored.
		if (OSUtils.isWin32() && ImChatPlugin.getDefault().getPrefAsBoolean(PREF_DISABLE_INLINE_IME))
		{
			try
			{
				this.setIME(new IME(this, 0));
			}
			catch (Exception e)
			{
				logger.log(Level.FINE, e.getMessage(), e);
			}
		}

		// Assigned last; every listener above reads it only at event time.
		this.handler = handler;

	}

	/**
	 * Creates the list on first use; everything added is disposed with the widget.
	 */
	private void addToDispose(Resource res)
	{
		if (resourcesToDispose == null)
		{
			resourcesToDispose = new ArrayList<Resource>();
		}
		resourcesToDispose.add(res);
	}

	/**
	 * Always arms doStyles; while rich text is disabled it also resets the pending style to the
	 * widget font, but only once until rich text is turned back on.
	 */
	public void resetControls()
	{
		doStyles = true;

		if (!isRichTextEnabled)
		{
			if (!resetToDefaultFont)
			{
				resetToDefaultFontStyleAndHeight();
				resetToDefaultFont = true;
			}
		}
		else
		{
			resetToDefaultFont = false;
		}
	}

	/**
	 * Clears all pending toggles and colors and restores the widget font. With no selection only
	 * the next typed text is affected; with a selection every range in it is rewritten with the
	 * widget font and that font's own style.
	 */
	public void resetToDefaultFontStyleAndHeight()
	{
		// reset everything to default style
		isBoldOn = false;
		isItalicOn = false;
		isUnderlineOn = false;
		isStrikeOn = false;
		currBackgroundColor = currForegroundColor = null;

		currFont = getFont();
		// Called with null, updateStyleControls reloads bold and italic from the just-restored
		// currFont and notifies the listeners.
		updateStyleControls(null); // Reset font display.

		Point p = this.getSelectionRange();
		if (p == null) return;
		if (p.y == 0)
		{
			doStyles = true;
			return;
		}

		// Passing true asks for start and length to be filled in, so each returned range can be
		// written straight back with setStyleRange.
		StyleRange[] range = this.getStyleRanges(p.x, p.y, true);
		for (StyleRange sRange : range)
		{
			sRange.font = currFont;
			sRange.fontStyle = currFont.getFontData()[0].getStyle();
			this.setStyleRange(sRange);
		}
		this.setFocus();
	}

	/**
	 * Sets the pending bold toggle. With no selection, currFont is rebuilt with the combined
	 * pending style and doStyles is armed; with a selection, the BOLD bit is turned on or off in
	 * each range there and any range font is rebuilt to match.
	 */
	public void setBold(boolean value)
	{
		this.isBoldOn = value;

		Point p = this.getSelectionRange();
		if (p == null) return;
		if (p.y == 0)
		{
			// updating font for newly created text with no selection
			if (currFont != null)
			{
				FontData fontData = currFont.getFontData()[0];
				// Example: currFont Arial 10 with italic pending and setBold(true) gives
				// getFontStyle BOLD|ITALIC, so currFont becomes Arial 10 bold italic.
				currFont = createFont(fontData.getName(), fontData.getHeight(), getFontStyle());
			}
			doStyles = true;
			return;
		}

		StyleRange[] range = this.getStyleRanges(p.x, p.y, true);
		for (StyleRange sRange : range)
		{
			// if this is set to false, need to preserve italic
			if (!value)
			{
				// Clearing one bit keeps the other: BOLD|ITALIC & ~BOLD leaves ITALIC.
				sRange.fontStyle = sRange.fontStyle & ~SWT.BOLD;
			}
			else
			{
				sRange.fontStyle = sRange.fontStyle | SWT.BOLD;
			}
			if (sRange.font != null)
			{
				FontData fontData = sRange.font.getFontData()[0];
				sRange.font = createFont(fontData.getName(), fontData.getHeight(), sRange.fontStyle);
			}
			this.setStyleRange(sRange);
		}
	}

	public boolean isBold()
	{
		return this.isBoldOn;
	}

	public boolean isItalic()
	{
		return this.isItalicOn;
	}

	/**
	 * Changes only the pending toggle: no range, no currFont and no doStyles are touched, unlike
	 * setItalic.
	 */
	public void setItalicValue(boolean isItalicOn)
	{
		this.isItalicOn = isItalicOn;
	}

	public boolean isUnderline()
	{
		return isUnderlineOn;
	}

	public void setTranscript(IChatTranscript chatTranscript)
	{
		this.chatTranscript = chatTranscript;
	}

	/**
	 * Mirror of setBold for the ITALIC bit: rebuilds currFont when nothing is selected, otherwise
	 * flips the bit on each selected range and rebuilds any range font.
	 */
	public void setItalic(boolean value)
	{

		this.isItalicOn = value;

		Point p = this.getSelectionRange();
		if (p == null) return;

		if (p.y == 0)
		{
			// updating font for newly created text with no selection
			if (currFont != null)
			{
				FontData fontData = currFont.getFontData()[0];
				currFont = createFont(fontData.getName(), fontData.getHeight(), getFontStyle());

			}

			doStyles = true;
			return;
		}

		StyleRange[] range = this.getStyleRanges(p.x, p.y, true);
		for (StyleRange sRange : range)
		{
			// if this is set to false, need to preserve bold
			if (!value)
			{
				sRange.fontStyle = sRange.fontStyle & ~SWT.ITALIC;
			}
			else
			{
				sRange.fontStyle = sRange.fontStyle | SWT.ITALIC;
			}
			if (sRange.font != null)
			{
				FontData fontData = sRange.font.getFontData()[0];
				sRange.font = createFont(fontData.getName(), fontData.getHeight(), sRange.fontStyle);
			}
			this.setStyleRange(sRange);
		}
	}

	/**
	 * Underline is a StyleRange flag rather than a font style, so no new font is needed, for the
	 * pending state or for the selected ranges.
	 */
	public void setUnderline(boolean value)
	{
		isUnderlineOn = value;
		Point p = this.getSelectionRange();
		if (p == null) return;

		if (p.y == 0)
		{
			doStyles = true;
			return;
		}

		StyleRange[] range = this.getStyleRanges(p.x, p.y, true);
		for (StyleRange sRange : range)
		{
			sRange.underline = value;
			this.setStyleRange(sRange);
		}

	}

	public void setStrikeOut(boolean value)
	{
		isStrikeOn = value;
		Point p = this.getSelectionRange();
		if (p == null) return;

		if (p.y == 0)
		{
			doStyles = true;
			return;
		}

		StyleRange[] range = this.getStyleRanges(p.x, p.y, true);
		for (StyleRange sRange : range)
		{
			sRange.strikeout = value;
			this.setStyleRange(sRange);
		}

	}

	/**
	 * A null color resets ranges to the widget's own foreground. Focus is returned to the text
	 * afterwards, since this is often triggered from a toolbar.
	 */
	public void setForegroundColor(Color color)
	{
		currForegroundColor = color;
		Point p = this.getSelectionRange();
		if (p == null) return;

		if (p.y == 0)
		{
			doStyles = true;
			return;
		}

		StyleRange[] range = this.getStyleRanges(p.x, p.y, true);
		for (StyleRange sRange : range)
		{

			sRange.foreground = currForegroundColor;
			this.setStyleRange(sRange);
		}
		this.setFocus();
	}

	/**
	 * The dialog starts at the pending color or, failing that, the widget foreground. Cancel
	 * returns null and changes nothing. The chosen color comes from the resource manager, so it
	 * lives as long as the widget; if creating it fails, the previous pending color is returned
	 * unchanged.
	 */
	public Color selectForegroundColor()
	{
		ColorDialog dialog = new ColorDialog( getShell(), SWT.DIALOG_TRIM);
		if( currForegroundColor != null )
		{
			dialog.setRGB( currForegroundColor.getRGB() );
		}
		else
		{
			dialog.setRGB( getForeground().getRGB() );
		}
		RGB color = dialog.open();
		if( color == null )
		{
			return null;
		}
		Color colorWidget = currForegroundColor;
		try {
			colorWidget = resouceManager.createColor(color);
			setForegroundColor( colorWidget );
		} catch (DeviceResourceException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}
		return colorWidget;
	}

	/**
	 * Same pattern as setForegroundColor, applied to range backgrounds; null means the widget
	 * background.
	 */
	public void setBackgroundColor(Color color)
	{
		currBackgroundColor = color;
		Point p = this.getSelectionRange();
		if (p == null) return;

		if (p.y == 0)
		{
			doStyles = true;
			return;
		}

		// need to get entire range in case end part of text highlighted
		StyleRange[] range = this.getStyleRanges(p.x, p.y, true);
		for (StyleRange sRange : range)
		{
			sRange.background = currBackgroundColor;
			this.setStyleRange(sRange);
		}
		this.setFocus();
	}

	/**
	 * Same flow as selectForegroundColor but seeded from the background, and focus always returns
	 * to the text.
	 */
	public Color selectBackgroundColor()
	{
		ColorDialog dialog = new ColorDialog( getShell(), SWT.DIALOG_TRIM);
		if( currBackgroundColor != null )
		{
			dialog.setRGB( currBackgroundColor.getRGB() );
		}
		else
		{
			dialog.setRGB( getBackground().getRGB() );
		}
		RGB color = dialog.open();
		if( color == null )
		{
			return null;
		}
		Color colorWidget = currBackgroundColor;
		try {
			colorWidget = resouceManager.createColor(color);
			setBackgroundColor( colorWidget );
		} catch (DeviceResourceException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}
		setFocus();
		return colorWidget;
	}

	/**
	 * Fonts come from the resource manager so they are shared and freed with the widget; if
	 * creation fails, currFont is returned and the requested size or style is dropped.
	 */
	private Font createFont(String fontName, int fontSize, int fontStyle)
	{
		Font f;
		try
		{
			f = resouceManager.createFont(FontDescriptor.createFrom(fontName, fontSize, fontStyle));
		}
		catch (DeviceResourceException e)
		{
			f = currFont;
		}
		return f;
	}

	/**
	 * With no selection, currFont is rebuilt at the given size with the pending style. With a
	 * selection, each range that has a font gets it rebuilt at that size with the range's own
	 * style; ranges without a font are written back unchanged.
	 */
	public void changeFontSize(int pointSize)
	{

		Point p = this.getSelectionRange();
		if (p == null) return;

		if (p.y == 0)
		{
			// updating font for newly created text with no selection
			FontData fontData = (currFont != null ? currFont : this.getFont()).getFontData()[0];
			currFont = createFont(fontData.getName(), pointSize, getFontStyle());
			doStyles = true;
			return;
		}

		// need to get entire range in case end part of text highlighted
		StyleRange[] range = this.getStyleRanges(p.x, p.y, true);
		for (StyleRange sRange : range)
		{
			if (sRange.font != null)
			{
				FontData fontData = sRange.font.getFontData()[0];
				sRange.font = createFont(fontData.getName(), pointSize, sRange.fontStyle);
			}
			this.setStyleRange(sRange);
		}
		this.setFocus();
	}

	/**
	 * Steps the size up or down by one point. Because a selection can mix sizes, every selected
	 * character gets its own one-character range built from its current font.
	 */
	public void changeFontSize(boolean increase)
	{

		Point p = this.getSelectionRange();
		if (p == null) return;

		if (p.y == 0)
		{
			// updating font for newly created text with no selection
			FontData fontData = (currFont != null ? currFont : this.getFont()).getFontData()[0];
			currFont =
							createFont(fontData.getName(), getIncrementedHeight(fontData.getHeight(), increase),
											getFontStyle());
			doStyles = true;
			return;
		}

		Font lastFont = null;
		int lastStyle = 0;
		Font newFont = null;

		// Example: selecting "abc" in Arial 10 and increasing yields three ranges in Arial 11,
		// with createFont called only for the first character because the font and style repeat.
		for (int i = p.x; i < p.x + p.y; i++)
		{
			Font currentFont = null;
			int currentStyle = 0;
			StyleRange range = null;

			// Try and get styleRange and relevant attributes
			StyleRange origRange = getStyleRangeAtOffset(i);
			if (origRange != null)
			{
				range = (StyleRange) origRange.clone();
				range.start = i;
				range.length = 1;

				currentStyle = range.fontStyle;

				if (range.font != null)
				{
					currentFont = range.font;
				}
				else
				{
					currentFont = currFont;
				}
			}
			else
			{
				range = new StyleRange(i, 1, null, null, SWT.NORMAL);

				currentStyle = SWT.NORMAL;
				currentFont = currFont;
			}

			// If last font/style, use lastFont
			if (lastFont == null || lastFont != currentFont || lastStyle != currentStyle)
			{
				lastFont = currentFont;
				lastStyle = currentStyle;

				FontData fontData = currentFont.getFontData()[0];

				newFont =
								createFont(fontData.getName(), getIncrementedHeight(fontData.getHeight(), increase),
												currentStyle);
			}

			range.font = newFont;
			range.fontStyle = currentStyle;

			this.setStyleRange(range);
		}
		this.setFocus();
	}

	/**
	 * Keeps sizes between 7 and 72 points: increasing 72 keeps 72, decreasing 8 gives 7, and
	 * decreasing 7 keeps 7.
	 */
	private int getIncrementedHeight(int currentHeight, boolean increase)
	{

		if (increase)
		{
			if (currentHeight < 72) currentHeight++;
		}
		else
		{
			if (currentHeight > 7) currentHeight--;
		}

		return currentHeight;
	}

	/**
	 * Returns only a range that starts exactly at the offset, skipping InvisibleStyleRanges; any
	 * error gives null. The serializers rely on this: they call it at each offset and, when a
	 * range starts there, consume its whole length at once.
	 */
	private StyleRange getStyleRangeForOffset(int offset)
	{
		try
		{
			StyleRange[] ranges = getStyleRanges();
			for (int rangesIndex = 0; rangesIndex < ranges.length; rangesIndex++)
			{
				// skip InvisibleStyleRanges
				if (ranges[rangesIndex] instanceof InvisibleStyleRange) continue;
				if (ranges[rangesIndex].start == offset)
				{
					return ranges[rangesIndex];
				}
			}
		}
		catch (Throwable t)
		{}

		return null;
	}

	/**
	 * Filled by getMixedContent; it is null until that method has run, so getUnmixed must be
	 * called after it.
	 */
	private StringBuffer unmixed = null;
	/**
	 * Rebuilt only when the handler reports an offline chat; otherwise it keeps whatever an
	 * earlier call left in it.
	 */
	private StringBuffer unmixedForOfflineMsg = null;
	/**
	 * Builds the outgoing message as a list: HTML strings interleaved with DataMessage payloads
	 * for images. Without images the list is one concatenated string; with images it is framed by
	 * begin and end command markers. As side effects it fills unmixed with the whole HTML,
	 * including image replacement markup, and, for offline chats, unmixedForOfflineMsg with a
	 * variant where images appear as their plain text.
	 */
	public Object[] getMixedContent()
	{
		// Marker appended after each image's plain text in the offline buffer; at the end it is
		// removed, and a space is put in its place when the next character is not whitespace.
		String offlineMessageWhitespaceSeparator = "##abc42def###fedcba##";
		boolean isPlainText = false;
		boolean isOfflineMsg = false;
		boolean hasCommand = false;
		unmixed = new StringBuffer();
		if( handler != null)
		{
			// Plain output is used only for a multi-chat whose handler has rich text disabled; it
			// suppresses every tag and style.
			if( handler.isMultiChat() && !handler.isRichTextEnabled() )
			{
				isPlainText = true;
			}
			if (handler.isOfflineChat())
			{
				isOfflineMsg = true;
				
			}
		}
		if( isOfflineMsg) unmixedForOfflineMsg = new StringBuffer();
		ArrayList<Object> mixed = new ArrayList<Object>();
		
		StringBuilder currentText = new StringBuilder();
		
		char text[] = super.getText().toCharArray();
		
		String alignedFontStyle = getMyFontStyle();
		
		boolean addSpanTag = false;
		// Align the text either to the left or right on the receiver's side.
		// If the orientation is right to left the align attribute is right, otherwise it is left.
		String alignmentAttribute = "";
		// Right alignment or right-to-left orientation selects the right class; everything else
		// selects left.
		if (this.getAlignment() == SWT.RIGHT || this.getOrientation() == SWT.RIGHT_TO_LEFT)
		{
			alignmentAttribute = " class=\"right\"";
		}
		else
		{
			alignmentAttribute = " class=\"left\""; 
		}
		// The outer span carries the widget's base font, or only the alignment when bidi is set
		// and no font style applies; it is closed after the character loop.
		if( !isPlainText )
		{
			if (alignedFontStyle != null)
			{
				currentText.append("<span style=\"").append(alignedFontStyle).append("\"").append(alignmentAttribute).append(">");
				addSpanTag = true;
			}
			else if (bidi)
			{
				currentText.append("<span").append(alignmentAttribute).append(">");
				addSpanTag = true;
			}
		}
		
		// For each offset, every range starting there is serialized and i is moved past it; the
		// while loop handles ranges that follow each other directly. Then the character now at i,
		// if any, is appended escaped as unstyled text.
		for (int i = 0; i < text.length; i++)
		{
			try
			{
				StyleRange range = null;
				
				
				// check and handle normal style range
				while ((range = getStyleRangeForOffset(i)) != null)
				{
					StringBuilder fontStyle = new StringBuilder();
					StringBuilder fontStyle2 = new StringBuilder();
					// background color
					if (!isPlainText && range.background != null && !range.background.equals(getBackground()))
					{
						fontStyle.append("background-color:").append(
										ImChatWindowUtil.hexify(range.background.getRGB())).append(";");
					}
					// text color
					if (!isPlainText && range.foreground != null && !range.foreground.equals(getForeground()))
					{
						fontStyle.append("color:").append(ImChatWindowUtil.hexify(range.foreground.getRGB())).append(
										";");
						fontStyle2.append(" style=\"color:").append(ImChatWindowUtil.hexify(range.foreground.getRGB())).append("\"");
					}
					// font
					if (!fontMatches(range))
					{
						if (!isPlainText && range.font != null)
						{
							fontStyle.append("font-size:").append(
										fixFontHeightDecrease(range.font.getFontData()[0].getHeight())).append("pt;");
							fontStyle.append("font-family:").append(range.font.getFontData()[0].getName()).append(";");
						}
						// weight
						if (!isPlainText && (range.fontStyle & SWT.BOLD) == 0)
						{
							fontStyle.append("font-weight:normal;");
						}
						// style
						if (!isPlainText &&(range.fontStyle & SWT.ITALIC) == 0)
						{
							fontStyle.append("font-style:normal;");
						}
					}
					// Images are aligned to the top of the line; in plain mode this style is built
					// but the span holding it is never written.
					if( range instanceof ImageStyleRange )
					{
						fontStyle.append("vertical-align:top;");
					}

					// Tag builder just for offline messages ( exclude the handeling of URLs
					// and Emoticons, that would be processed inside the offline message text)
					StringBuilder offlineMsgTags = new StringBuilder();
					boolean writtenTags = false;

					// start style elements
					if( !isPlainText && fontStyle.length() > 0)
					{
						currentText.append("<span style=\"");
						offlineMsgTags.append("<span style=\"");
						if (!Display.getDefault().getHighContrast())
						{
							currentText.append(fontStyle);
							offlineMsgTags.append(fontStyle);
						}
						currentText.append("\">");
						offlineMsgTags.append("\">");
					}
					if (!isPlainText && (range.fontStyle & SWT.BOLD) != 0)
					{
						currentText.append("<b>");
						offlineMsgTags.append("<b>");
					}
					if (!isPlainText && (range.fontStyle & SWT.ITALIC) != 0)
					{
						currentText.append("<i>");
						offlineMsgTags.append("<i>");
					}
					if (!isPlainText && range.underline)
					{
						currentText.append("<u>");
						offlineMsgTags.append("<u>");
					}
					if (!isPlainText && range.strikeout)
					{
						currentText.append("<strike>");
						offlineMsgTags.append("<strike>");
					}
					// text content
					StringBuilder j = new StringBuilder();

					if (!(range instanceof AnnotatedRange))
					{
						// safe range, not a link or emoticon etc
						
						for (; i < range.start + range.length; i++)
						{
							j.append(ImChatWindowUtil.escapeChar(text[i]));
						}
						currentText.append(j);
						j = null;
					}
					else if (range instanceof ImageStyleRange)
					{
						// an Image
						ImageStyleRange r = (ImageStyleRange) range;

						Image image = r.image;

						if (range.length > 0)
						{
							i += range.length;
						}
						// file transfer placeholders are not sent as images
						boolean ignoreFileTransferRange = r.plainText != null && r.plainText.equalsIgnoreCase( FILETRANSFERPLAINTEXT) && r.replacementText != null && r.replacementText.equalsIgnoreCase( FILETRANSFERREPLACETEXT);
						if (image != null && ignoreFileTransferRange == false )
						{
							
							if (j.length() > 0) currentText.append(j);
							// add  string to mixed
							if ( currentText.length() > 0)
							{
								unmixed.append(currentText.toString());
								if(isOfflineMsg && unmixedForOfflineMsg != null )
								{
									unmixedForOfflineMsg.append(currentText.toString());
									// The opening tags just copied into the offline buffer belong
									// to the image, so they are cut there; writtenTags records
									// this so the matching closing tags are cut after the range as
									// well.
									if( !writtenTags && offlineMsgTags.length() > 0 ) 
									{
										unmixedForOfflineMsg.delete(unmixedForOfflineMsg.length() - offlineMsgTags.length(), unmixedForOfflineMsg.length()) ;
										writtenTags = true;
										offlineMsgTags = new StringBuilder();
									}
								}
								mixed.add(currentText.toString());
								currentText = new StringBuilder();
							}
							String replacement = null;
							if ( isOfflineMsg && r.plainText != null && unmixedForOfflineMsg != null )
							{
								// The plain text of an image is kept apart from preceding text by
								// a space, unless the buffer is empty or already ends in
								// whitespace.
								if ( unmixedForOfflineMsg.length() < 1 || !Character.isWhitespace( unmixedForOfflineMsg.charAt( unmixedForOfflineMsg.length() -1) ))
								{
									unmixedForOfflineMsg.append( " " );
								}
								unmixedForOfflineMsg.append( r.plainText).append( offlineMessageWhitespaceSeparator);
							}
							// add image to mixed
							if (r.replacementText != null)
							{
								// image url -- inserted WITHOUT  image entity encoding
								
								replacement = r.replacementText;
								unmixed.append(r.replacementText);
							}
							else
							if (r.originalFile != null)
							{
								
								StringBuilder sb = new StringBuilder();
								sb.append("<img src=\"");
								// Percent signs are swapped for a placeholder before getLocalUrl
								// and turned into %25 afterwards. Example: a file "a%b.png" ends
								// up as "a%25b.png" in the URL.
								String escapedPath = r.originalFile.replaceAll("[%]", "cas42");
								sb.append(FileUtils.getLocalUrl(escapedPath).replaceAll("cas42", "%25"));
								sb.append("\" border=\"0\"");
								// include either the plain text or the [image] name text
								if (r.plainText != null) sb.append(" alt=\"").append(r.plainText).append("\"");
								else
								{
									// Without plain text, the alt text is the file name after the
									// last separator, in brackets, such as [pic.png].
									String fileName = escapedPath.substring(escapedPath.lastIndexOf(File.separator) + 1);
									sb.append(" alt=\"[").append(fileName).append("]\"");
								}
								sb.append("/>");
								unmixed.append( sb.toString());
								replacement = sb.toString();
								
							}
							// A DataMessage is added only when bytes can be read from
							// originalFile; adding one sets hasCommand, which switches the result
							// to the framed form.
							byte[] bytes = ImChatWindowUtil.getFileBytes(r.originalFile);
							if( !isPlainText && replacement != null )
							{
								mixed.add(replacement);
							}
							
							if (bytes != null)
							{
								// In plain mode a readable IMAGE [name] label precedes the data,
								// taken from the plain text or else the alt text.
								if (isPlainText)
								{
									if (r.plainText != null && r.plainText.length() > 0)
									{
										StringBuilder sb = new StringBuilder();
										sb.append("IMAGE [").append(r.plainText).append("]");
										mixed.add(sb.toString());
									}
									else if (r.alt != null)
									{
										StringBuilder sb = new StringBuilder();
										sb.append("IMAGE [").append(r.alt).append("]");
										mixed.add(sb.toString());
									}
											
									DataMessage dm = new DataMessage();
									
									dm.msgType = "data";
									dm.msgSubtype = "image";
									dm.bytes = bytes;
									dm.filename = r.originalFile;
									mixed.add(dm);
									hasCommand = true;
								}
								else
								{
									DataMessage dm = new DataMessage();
									dm.msgType = "data";
									dm.msgSubtype = "image";
									dm.bytes = bytes;
									dm.filename = r.originalFile;
									mixed.add(dm);
									hasCommand = true;
								}
							}
							bytes = null;
							currentText = new StringBuilder();
						}
					}
					else
					{
						// a Url or other annotation
						for (; i < range.start + range.length; i++)
						{
							j.append(ImChatWindowUtil.escapeChar(text[i]));
						}
						// Links and other annotations write their replacement markup; when that
						// contains "<a", the range's foreground style is placed right after the
						// first two characters. Example: `<a href="x">` with a red range becomes
						// `<a style="color:#..." href="x">`.
						AnnotatedRange r = (AnnotatedRange) range;
						if (!isPlainText && r.replacementText != null)
						{
							String replacement = r.replacementText;
							// add the color style to the start of the anchor tag
							int index = replacement.indexOf("<a");
							if (index >= 0)
							{
								String part1 = replacement.substring(0, "<a".length());
								String part2 = replacement.substring(index + "<a".length());
								replacement = part1 + fontStyle2 + part2;
							}
							currentText.append(replacement);
							j = null;
						}
						else
						{
							// Without replacement markup the raw text is used; in plain mode a
							// space is added after it.
							if (isPlainText)
							{
								j.append(" ");
							}
							currentText.append(j);
							j = null;
						}
					}

					// end style elements
					if (!isPlainText && range.strikeout)
					{
						currentText.append("</strike>");
						offlineMsgTags.append("</strike>");
					}

					if (!isPlainText && range.underline)
					{
						currentText.append("</u>");
						offlineMsgTags.append("</u>");
					}

					if (!isPlainText && (range.fontStyle & SWT.ITALIC) != 0)
					{
						currentText.append("</i>");
						offlineMsgTags.append("</i>");
					}
					if (!isPlainText && (range.fontStyle & SWT.BOLD) != 0)
					{
						currentText.append("</b>");
						offlineMsgTags.append("</b>");
					}

					if (!isPlainText && fontStyle.length() > 0)
					{
						currentText.append("</span>");
						offlineMsgTags.append("</span>");
					}
					fontStyle = null;
					fontStyle2 = null;
					//add strin to mixed
					if (currentText.length() > 0)
					{
						if (isOfflineMsg && unmixedForOfflineMsg != null)
						{
							unmixedForOfflineMsg.append( currentText );
							if (writtenTags && offlineMsgTags.length() > 0)
							{
								unmixedForOfflineMsg.delete(unmixedForOfflineMsg.length() - offlineMsgTags.length(),
												unmixedForOfflineMsg.length());
								writtenTags = false;
								offlineMsgTags = new StringBuilder();
							}
						}
						unmixed.append(currentText);
						mixed.add(currentText.toString());
					}
					
					
					// and reset
					currentText = new StringBuilder();
				}
			}
			catch (Throwable t)
			{
				logger.log(Level.WARNING, t.getMessage(), t);
			}

			// done, append non-styled text
			if( i < text.length)
			{
				currentText.append(ImChatWindowUtil.escapeChar(text[i]));
			}
		}

		if( !isPlainText && addSpanTag )
		{
			currentText.append("</span>");
		}
		
		if( currentText.length() > 0 )
		{
			unmixed.append( currentText );
			if( isOfflineMsg && unmixedForOfflineMsg != null) unmixedForOfflineMsg.append( currentText );
			mixed.add( currentText.toString());
		}
		
		
		// Without any image data the list collapses to a single string so the receiver gets
		// ordinary HTML.
		if( !hasCommand )
		{
			StringBuilder sb = new StringBuilder();
			for( int m = 0; m < mixed.size(); m++ )
			{
				Object o = mixed.get(m);
				
				if( o instanceof String ) sb.append((String)o);
			}
			mixed.clear();
			mixed.add( sb.toString());	
		}
		else
		{
			// wrap with command
			DataMessage endMarker = new DataMessage();
			endMarker.msgType = "data";
			endMarker.msgSubtype = "command";
			endMarker.bytes = new byte[]{ ChatHistoryAccumulator.END_MIXED_CONTENT };
			mixed.add( endMarker );
			DataMessage beginMarker = new DataMessage();
			beginMarker.msgType = "data";
			beginMarker.msgSubtype = "command";
			beginMarker.bytes = new byte[]{ ChatHistoryAccumulator.BEGIN_MIXED_CONTENT };
			mixed.add( 0, beginMarker );
			
		}
		// remove separator from offline message
		if ( isOfflineMsg && unmixedForOfflineMsg != null)
		{
			// just add space to surrounding image messages (Not around emoticons )
			try {
				// Example: "IMG" followed by the marker and "next" becomes "IMG next"; when the
				// marker is already followed by a space, it is simply dropped.
				Pattern pattern = Pattern.compile( offlineMessageWhitespaceSeparator );
				Matcher matches = pattern.matcher( unmixedForOfflineMsg );
				int offset = 0;
				StringBuffer s = new StringBuffer();
				while ( matches.find())
				{
					s.append( unmixedForOfflineMsg.substring(offset, matches.start()));
					
					if ( matches.end() < unmixedForOfflineMsg.length() && !Character.isWhitespace( unmixedForOfflineMsg.charAt( matches.end())))
					{
						
						s.append( " " );
					}
					offset = matches.end();
				}
				s.append( unmixedForOfflineMsg.substring(offset));
				unmixedForOfflineMsg = s;
			}
			catch ( Exception e) {}
			
		}
		return mixed.toArray();
	}

	/**
	 * Deletes the placeholder characters of embedded images; when disposedEmbeddablesOnly is true,
	 * only those whose image is already disposed. The table of embedded objects is not touched.
	 */
	public void removeEmbeddedContent( boolean disposedEmbeddablesOnly )
	{
		char text[] = super.getText().toCharArray();

		for (int i = 0; i < text.length; i++)
		{
			try
			{
				StyleRange range = null;
				while ((range = getStyleRangeForOffset(i)) != null)
				{
					if (!(range instanceof AnnotatedRange))
					{
						// safe range, not a link or emoticon etc
						for (; i < range.start + range.length; i++)
						{
						}
						// do nothing
					}
					else if (range instanceof ImageStyleRange)
					{
						// an Image
						ImageStyleRange r = (ImageStyleRange) range;
						Image image = r.image;

						if (range.length > 0)
						{
							i += range.length;
						}
						if (image != null && ( !disposedEmbeddablesOnly || image.isDisposed() ) )
						{	// If adapter requires only disposal of those items w/ Images, delete these
							replaceTextRange(range.start, range.length, "");
							if (range.length > 0)
							{
								// After the deletion, i is moved back to the range start, so the
								// text that shifted left into that offset is checked by the while
								// loop.
								i -= range.length;
							}
						}
					}
					else
					{
						// a link or other annotation, skip over
						for (; i < range.start + range.length; i++)
						{
						}
					}
				}
			}
			catch (Throwable t)
			{
				logger.log(Level.WARNING, t.getMessage(), t);
			} 
		}
	}
	/**
	 * Returns the HTML built by the last getMixedContent call; unmixed is null before the first
	 * call.
	 */
	public String getUnmixed()
	{
		return unmixed.toString();
	}
	
	/**
	 * Empty when no offline buffer was ever built.
	 */
	public String getUmnixedForOfflineMsg()
	{
		return (unmixedForOfflineMsg != null  ? unmixedForOfflineMsg.toString() : "");
	}
	
	/**
	 * Builds the text that should be sent as plain text: annotated ranges with plainText are
	 * replaced by it, all other ranges and characters are copied as they are, unescaped.
	 */
	public String getPlainText()
	{
		// replace annotated ranges with their plain text
		StringBuilder sb = new StringBuilder();
		char text[] = getText().toCharArray();
		for (int i = 0; i < text.length; i++)
		{
			try
			{
				StyleRange range = null;
				while ((range = getStyleRangeForOffset(i)) != null)
				{
					StringBuilder j = new StringBuilder();

					for (; i < range.start + range.length; i++)
					{
						j.append(text[i]);
					}

					if (range instanceof AnnotatedRange)
					{
						// a Url
						AnnotatedRange r = (AnnotatedRange) range;

						if (r.plainText != null)
						{
							sb.append(r.plainText);
							// and skip over
							j = null;
						}
						else
						{
							sb.append(j);
							j = null;
						}
					}
					else
					{
						// safe
						sb.append(j);
						j = null;
					}
				}
			}
			catch (Throwable t)
			{
			}

			// done, append non-styled text
			if (i < text.length) sb.append(text[i]);
		}

		return sb.toString();
	}

	// returns html snippet to add to conversation in a single span.
	public String getHTML()
	{
		StringBuilder sb = new StringBuilder();
		char text[] = SwtUtils.getBIDITextWithNumbers(super.getText(), handler.getSendArea().getOrientation()).toCharArray();
	
		if ( text.length == 0)
		{
			return "<span style=\"myself\">&#160;</span>";
		}
		
		
		String alignmentAttribute = "";
		if (this.getAlignment() == SWT.RIGHT || this.getOrientation() == SWT.RIGHT_TO_LEFT)
		{
			alignmentAttribute = " class=\"right\"";
		}
		else
		{
			alignmentAttribute = " class=\"left\"" ; 
		}
		String currentFont = getMyFontStyle();
		// start span
		if (currentFont != null)
		{
			sb.append("<span style=\"").append(currentFont).append("\"").append(alignmentAttribute).append(">");
		}
		else if (bidi)
		{
			sb.append("<span").append(alignmentAttribute).append(">");
		}

		for (int i = 0; i < text.length; i++)
		{
			try
			{
				StyleRange range = null;
				while ((range = getStyleRangeForOffset(i)) != null)
				{

					// file transfer placeholders are left out
					boolean ignoreFileTransferRange =
						range instanceof ImageStyleRange
										&& ((ImageStyleRange) range).plainText != null
										&& ((ImageStyleRange) range).plainText.equalsIgnoreCase(FILETRANSFERPLAINTEXT)
										&& ((ImageStyleRange) range).replacementText != null
										&& ((ImageStyleRange) range).replacementText.equalsIgnoreCase(FILETRANSFERREPLACETEXT);
					// File-transfer placeholders are skipped by moving i past their length; the
					// while loop then checks the next offset.
					if (ignoreFileTransferRange)
					{
						// skip over and ignore range
						i += range.length;
					}
					else
					{
						StringBuilder s = new StringBuilder();
						StringBuilder j = new StringBuilder();

						StringBuilder color2 = new StringBuilder();

						// background color
						if (range.background != null && !range.background.equals(getBackground()))
						{
							s.append("background-color:").append(ImChatWindowUtil.hexify(range.background.getRGB())).append(
											";");
						}
						// text color
						if (range.foreground != null && !range.foreground.equals(getForeground()))
						{
							s.append("color:").append(ImChatWindowUtil.hexify(range.foreground.getRGB())).append(";");
							color2.append(" style=\"color:").append(ImChatWindowUtil.hexify(range.foreground.getRGB())).append(
											"\"");
						}

						// font
						if (!fontMatches(range))
						{
							if (range.font != null)
							{
								s.append("font-size:").append(
												fixFontHeightDecrease(range.font.getFontData()[0].getHeight()))
												.append("pt;");
								s.append("font-family:").append(range.font.getFontData()[0].getName()).append(";");
							}

							// weight

							if ((range.fontStyle & SWT.BOLD) == 0)
							{
								s.append("font-weight:normal;");
							}
							// style

							if ((range.fontStyle & SWT.ITALIC) == 0)
							{
								s.append("font-style:normal;");
							}
						}

						// start style elements
						if (s.length() > 0)
						{
							sb.append("<span style=\"");
							if (!Display.getDefault().getHighContrast())
							{
								sb.append(s);
							}
							sb.append("\">");
						}
						if ((range.fontStyle & SWT.BOLD) != 0)
						{
							sb.append("<b>");
						}
						if ((range.fontStyle & SWT.ITALIC) != 0)
						{
							sb.append("<i>");
						}
						if (range.underline)
						{
							sb.append("<u>");
						}
						if (range.strikeout)
						{
							sb.append("<strike>");
						}
						// text content

						for (; i < range.start + range.length; i++)
						{
							j.append(ImChatWindowUtil.escapeChar(text[i]));
						}
						if (range instanceof AnnotatedRange)
						{
							// a Url
							AnnotatedRange r = (AnnotatedRange) range;
							if (r.replacementText != null)
							{
								String replacement = r.replacementText;
								// The color is placed only when the range has an explicit
								// foreground.
								if (color2.length() > 0)
								{
									// replacement text contains the start of an
									// anchor tag; append the new color at the
									// end of the <a string.

									// get index of '<a'
									int index = replacement.indexOf("<a");
									if (index >= 0)
									{
										// subpiece string
										String part1 = replacement.substring(0, "<a".length());
										String part2 = replacement.substring(index + "<a".length());

										replacement = part1 + color2 + part2;
									}
								}
								// insert replacement text with ANNOTATED
								// entity encoding
								sb.append(replacement);
								j = null;
							}
							else
							{
								// otherwise just append with original encoding
								sb.append(j);
								j = null;
							}
						}
						else
						{
							// safe
							sb.append(j);
							j = null;
						}

						// end style elements

						if (range.strikeout)
						{
							sb.append("</strike>");
						}

						if (range.underline)
						{
							sb.append("</u>");
						}

						if ((range.fontStyle & SWT.ITALIC) != 0)
						{
							sb.append("</i>");
						}
						if ((range.fontStyle & SWT.BOLD) != 0)
						{
							sb.append("</b>");
						}
						if (s.length() > 0)
						{
							sb.append("</span>");
						}
						s = null;
					}
				}
			}
			catch (Throwable t)
			{
			}

			// done, append non-styled text
			if (i < text.length) sb.append(ImChatWindowUtil.escapeChar(text[i]));
		}
		
		

		// Closes the outer span opened before the loop; testing for "<span" also covers the case
		// where only the bidi alignment span was opened.
		if (currentFont != null || sb.indexOf("<span") != -1)
		{
			sb.append("</span>");
		}

		return sb.toString();
	}

	/**
	 * True when the range font has the widget font's height and name, except when the widget font
	 * is styled and the range font is normal. A null font gives false. Example: widget Arial 10
	 * bold against range Arial 10 normal gives false, so the serializers write font-weight:normal.
	 */
	private boolean fontMatches(StyleRange range)
	{
		Font font = range.font;

		if (font != null)
		{
			FontData fontData = font.getFontData()[0];
			FontData myFontData = getFont().getFontData()[0];
			if (fontData.getHeight() == myFontData.getHeight() && fontData.getName().equals(myFontData.getName()))
			{
				if (myFontData.getStyle() != SWT.NORMAL && fontData.getStyle() == SWT.NORMAL)
				{
					return false;
				}
				else
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when any embedded object is not a FileEmbeddable; false when all of them are file
	 * transfers. With no embedded objects, true only if an ImageStyleRange exists and either rich
	 * text is on or the chat is a multi-chat.
	 */
	public boolean hasInlineContent()
	{
		if (embeddedObjects != null && embeddedObjects.size() > 0)
		{
			// Hashtable cannot contain null keys or values

			int fCount = 0;
			for (Enumeration<Embeddable> e = embeddedObjects.elements(); e.hasMoreElements();)
			{
				Embeddable ii = e.nextElement();
				if (ii instanceof FileEmbeddable) fCount++;
			}

			// if only file transfers, then appropriate menus are still active
			if (fCount != embeddedObjects.size()) return true;
			return false;
		}

		// emoticons?
		StyleRange[] range = getStyleRanges();
		for (int i = 0; i < range.length; i++)
		{
			if (range[i] instanceof ImageStyleRange)
			{
				if( isRichTextEnabled || ( handler != null && handler.isMultiChat()))
				{
					return true;
				}
			}
		}

		return false;
	}

	// PropertyChangeListener
	public void addPropertyChangeListener(IPropertyChangeListener listener)
	{
		if (listeners == null)
		{
			listeners = new ArrayList<IPropertyChangeListener>();
		}
		listeners.add(listener);
	}

	public void removePropertyChangeListener(IPropertyChangeListener listener)
	{
		if (listeners != null)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * On Mac the font is enlarged by INCREASE_RATE before use; currFont follows, so new text uses
	 * the enlarged font too.
	 */
	@Override
	public void setFont(Font font)
	{
		Font newFont = fixFontHeightIncrease(font);
		super.setFont(newFont);
		currFont = newFont;
	}

	// Call when switching controls to another selection
	public void updateStyleControls(StyleRange range)
	{
		// go through list of styles and update (fontstyle etc)
		// called from keyreleased and mouse up events.
		// need to do this if select some text and click next to it for new
		// text...

		FontData fontData = null;

		if (range != null)
		{
			if (range.font != null)
			{
				int height = range.font.getFontData()[0].getHeight();
				currFont = range.font;

				fontData = range.font.getFontData()[0];
				fontData.setHeight(height);
				Point p = this.getSelectionRange();
				if (p != null)
				{
					StyleRange[] ranges = this.getStyleRanges(p.x, p.y, true);
					for (StyleRange sRange : ranges)
					{
						if (sRange.font != null)
						{
							sRange.font = currFont;
						}
						this.setStyleRange(sRange);
					}
				}
			}
		}
		else
		{
			if (currFont != null)
			{
				fontData = currFont.getFontData()[0];
			}
		}
		if (fontData != null)
		{
			setBold((fontData.getStyle() & SWT.BOLD) != 0);
			setItalic((fontData.getStyle() & SWT.ITALIC) != 0);
			if (range != null)
			{
				setUnderline(range.underline);
				setStrikeOut(range.strikeout);
				setForegroundColor(range.foreground);
				if (range.background != null)
				{
					setBackgroundColor(range.background);
				}
				else
				{
					// A range without a background gets the pending background written into it, so
					// the object passed in is changed.
					range.background = currBackgroundColor;
				}
				changeFontSize(fontData.getHeight());
			}
			else
			{
				// read underline and strikeout from the platform font data
				if (OSUtils.isMac())
				{
					changeFontSize(fontData.getHeight());
				}
				else if (OSUtils.isWin32() && fontData != null)
				{
					try
					{
						boolean isUnderline = false;
						// On Windows, underline and strikeout are read by reflection from the
						// object in FontData's public data field, from its byte fields lfUnderline
						// and lfStrikeOut; a value of 1 turns the flag on, and any failure is
						// logged.
						Object platformFontData = fontData.getClass().getField("data").get(fontData);
						if (platformFontData != null)
						{
							byte uVal = platformFontData.getClass().getField("lfUnderline").getByte(platformFontData);

							if (uVal == 1) isUnderline = true;
						}
						setUnderline(isUnderline);
					}
					catch (Exception e)
					{
						logger.log(Level.WARNING, e.getMessage(), e);
					}
					try
					{
						boolean isStrikeOut = false;
						Object platformFontData = fontData.getClass().getField("data").get(fontData);
						if (platformFontData != null)
						{
							byte uVal = platformFontData.getClass().getField("lfStrikeOut").getByte(platformFontData);

							if (uVal == 1) isStrikeOut = true;
						}
						setStrikeOut(isStrikeOut);
					}
					catch (Exception e)
					{
						logger.log(Level.WARNING, e.getMessage(), e);
					}
				}
				else if (OSUtils.isLinux())
				{
				}

				setForegroundColor(getForeground());
			}
		}

		// some listeners to notify

		if (listeners == null)
		{
			return;
		}
		for (IPropertyChangeListener l : listeners)
		{
			// Listeners get the range itself, which is null when the state came from currFont.
			l.propertyChange(new PropertyChangeEvent(this, STYLE, null, range));
		}
		// notify listeners when high contrast is on
		Display.getDefault().asyncExec( new Runnable()
		{
			public void run()
			{
				if (Display.getDefault().getHighContrast())
				{
					if (listeners == null)
					{
						return;
					}
					for (IPropertyChangeListener l : listeners)
					{
						l.propertyChange(new PropertyChangeEvent(this, "HC", null, Boolean.TRUE));
					}
				}
			}
		});
	}
	public Font getCurrFont()
	{
		return currFont;
	}
	/**
	 * Reports bold from the range at the selection start; when there is no range there or the
	 * offset is out of bounds, the exception is caught and the pending toggle is returned.
	 */
	public boolean isCurrentBold()
	{
		Point p = getSelection();
		if (p != null)
		{
			try
			{
				StyleRange s = getStyleRangeAtOffset(p.x);
				if ((s.fontStyle & SWT.BOLD) != 0)
				{

					return true;
				}
				return false;
			}
			catch (Exception e)
			{}
		}
		return isBoldOn;
	}
	public boolean isCurrentItalic()
	{
		Point p = getSelection();
		if (p != null)
		{
			try
			{
				StyleRange s = getStyleRangeAtOffset(p.x);
				if ((s.fontStyle & SWT.ITALIC) != 0)
				{
					return true;
				}
				return false;
			}
			catch (Exception e)
			{}
		}
		return isItalicOn;
	}
	public boolean isCurrentUnderline()
	{
		Point p = getSelection();
		if (p != null)
		{
			try
			{
				StyleRange s = getStyleRangeAtOffset(p.x);
				return s.underline;

			}
			catch (Exception e)
			{}
		}
		return isUnderlineOn;
	}

	/**
	 * Registers the object under a new unique id, even when it has no display image. With an
	 * image, one placeholder character is inserted at the caret (a letter on Mac and Linux, a
	 * space elsewhere) and turned into an ImageStyleRange drawn as the image. Objects that are not
	 * ImageFileEmbeddable get their image saved as a JPEG so the serializers can read bytes from
	 * originalFile.
	 */
	public void addEmbeddableObject(Embeddable embeddableObject)
	{
		// Adds object to hashtable, with unique id
		if (embeddedObjects == null)
		{
			embeddedObjects = new Hashtable<String, Embeddable>();
		}

		String embeddimgId = MessageProcessor.generateUniqueID();

		embeddedObjects.put(embeddimgId, embeddableObject);

		// Create image
		Image displayImage = embeddableObject.createDisplayImage();
		try
		{
			if (displayImage != null)
			{
				int offset = getCaretOffset();
				// insert 1 character before adjusting style
				insert(OSUtils.isMac() || OSUtils.isLinux() ? "a" : " ");

				ImageStyleRange imageStyleRange = new ImageStyleRange();
				imageStyleRange.start = offset;
				imageStyleRange.length = 1;
				imageStyleRange.uid = embeddimgId;

				imageStyleRange.image = displayImage;

				Rectangle imageBounds = displayImage.getBounds();
				// The glyph metrics reserve the image size for the single character: a 16 by 16
				// image gets ascent 16, descent 0 and width 16.
				imageStyleRange.metrics = new GlyphMetrics(imageBounds.height, 0, imageBounds.width);
				if( embeddableObject instanceof ImageFileEmbeddable )
				{
					imageStyleRange.originalFile = ((ImageFileEmbeddable)embeddableObject).getOriginalFile();	
					imageStyleRange.replacementText = ((ImageFileEmbeddable)embeddableObject).getReplacementText();
					imageStyleRange.plainText = ((ImageFileEmbeddable)embeddableObject).getPlainReplacementText();
					imageStyleRange.alt = ((ImageFileEmbeddable)embeddableObject).getAltText();
				}
				else
				{
					if( embeddableObject instanceof FileEmbeddable )
					{
						imageStyleRange.replacementText = FILETRANSFERREPLACETEXT;
						imageStyleRange.plainText = FILETRANSFERPLAINTEXT;
					}
					// save the image to a jpeg file
					try
					{
						
						 String theVal = MessageProcessor.generateUniqueID();
						 
						 ImageLoader imageLoader = new ImageLoader();
						 imageLoader.data = new ImageData[]{ displayImage.getImageData()};
						 File saveTo = null;
						 String location = null;
						 // The transcript folder is used only while logging is active and the
						 // folder exists or can be created; otherwise the system temporary folder
						 // is used.
						 if ( chatTranscript != null && chatTranscript.getContentsFile() != null)
						 {
							 IChatLoggingService chatLoggingService =  ImChatPlugin.getDefault().getImChatController().getChatLoggingService();
							
							 if ( chatLoggingService != null && chatLoggingService.isLogging())
							 {
								 location = chatTranscript.getContentsFile().getParentFile().getPath();
								 saveTo = new File( location );
								 if( !saveTo.exists() )
								 {
									 if( !saveTo.mkdirs())
									 {
										 location = null;
									 }
								 }
								 else
								 if( !saveTo.isDirectory())
								 {
									 location = null;
								 }
							 }
						 }
						 if (location == null )
						 {
							 location = System.getProperty("java.io.tmpdir");						 
						 }
						 // The file is named after a second unique id, for example
						 // tmpdir/<id>.jpg, and that path becomes the range's originalFile.
						 location = location + File.separator + theVal + ".jpg";
						 saveTo = new File( location );
						 FileOutputStream fos = new FileOutputStream( saveTo );
						 imageLoader.save( fos, SWT.IMAGE_JPEG );
						 fos.close();
						imageStyleRange.originalFile = location;
						saveTo = null;
						fos = null;
						imageLoader = null;
						
						 // Pasted or generated images get an alt text made from the saved file
						 // name and are not annotatable; file-transfer placeholders keep the
						 // marker texts set above.
						 if( !( embeddableObject instanceof FileEmbeddable ))
						 {
						 	imageStyleRange.alt  = "[" + theVal + ".jpg]";
						 	imageStyleRange.isAnnotatable = false;
						 }
					}
					catch (Exception e)
					{
						logger.log(Level.WARNING, e.getMessage(), e);
					}
				}
				setStyleRange(imageStyleRange);
				// add image to list to be disposed.
				// We can't dispose of the image till the new range is set
				addToDispose(displayImage);

				// shift caret to end of image
				setCaretOffset(offset + 1);

				doStyles = true;
			}
		}
		catch (Throwable t)
		{
			logger.log(Level.WARNING, t.getMessage(), t);
		}

		//insert cursor after image and force selection on the new emoticon so that if
		//there had been previous text that is selected and protected, it does not prevent
		//the insertion of the image
		redraw();
		setSelection(getCaretOffset() , getCaretOffset() + 1);
		// On Mac a newline is inserted after the image and the caret moved past it.
		if( OSUtils.isMac() )
		{
			insert( "\n" );
			setCaretOffset( getCaretOffset() + 1);
		}
	}

	/**
	 * With sendFiles true, file transfers go to the send-file service in one batch and every other
	 * object has run() called. Then objects are destroyed: with destroyAll false,
	 * ImageFileEmbeddables whose plain replacement text is set and is not the file-transfer marker
	 * are kept from destroy. The table is emptied in every case.
	 */
	public void clearEmbeddableObjects(boolean sendFiles, boolean destroyAll )
	{
		if (embeddedObjects != null)
		{
			if (sendFiles)
			{
				ArrayList<FileEmbeddable> files = new ArrayList<FileEmbeddable>();
				for (Enumeration<Embeddable> e = embeddedObjects.elements(); e.hasMoreElements();)
				{

					Embeddable ii = e.nextElement();
					if (ii instanceof FileEmbeddable)
					{
						files.add((FileEmbeddable) ii);

					}
					else
					{
						ii.run();
					}
				}
				if (!files.isEmpty())
				{
					ImChatPlugin.getSendFileService().sendFiles(handler, files);
				}
			}
			
			for (Enumeration<Embeddable> e = embeddedObjects.elements(); e.hasMoreElements();)
			{
				Embeddable ii = e.nextElement();
				if( !destroyAll && ii instanceof ImageFileEmbeddable )
				{
					ImageFileEmbeddable iOne = (ImageFileEmbeddable) ii;
					
					if (  iOne.getPlainReplacementText() != null && !FILETRANSFERPLAINTEXT.equals( iOne.getPlainReplacementText() ))
					{
						// no need to destroy emoticons which just get deleted
						continue;
					}
					
				}
				ii.destroy();
			}
			embeddedObjects.clear();
		}
		redraw();
	}

	public boolean hasEmbeddableObjects()
	{
		if (embeddedObjects != null && embeddedObjects.size() > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Needs embeddedObjects to exist, so it is meant to follow a true hasEmbeddableObjects; an
	 * empty table gives true.
	 */
	public boolean onlyHasSimpleEmbeddableObjects()
	{
		/*
		 *  returns true if all embeddable objects are ImageFileEmbeddables with plain replacement text
		 */
		for (Enumeration<Embeddable> e = embeddedObjects.elements(); e.hasMoreElements();)
		{
			Embeddable ii = e.nextElement();
			if( !( ii instanceof ImageFileEmbeddable ))
			{
				return false;
			}
			ImageFileEmbeddable iOne = (ImageFileEmbeddable) ii;
			
			if (  iOne.getPlainReplacementText() == null || FILETRANSFERPLAINTEXT.equals( iOne.getPlainReplacementText() ))
			{
				// anything added that is not an emoticon ( with replacement tex) is a violation.
				return false;
			}
		}
		return true;
	}
	/**
	 * Passes the setting to the annotation manager, then resetControls applies the one-time font
	 * reset when rich text is now off.
	 */
	public void setRichTextEnabled(boolean value)
	{
		isRichTextEnabled = value;
		annotationManager.setRichTextEnabled(value);
		resetControls();
	}
	public ImChatWindowHandler getChatWindowHandler()
	{
		return handler;
	}

	/**
	 * Reads the range just before the caret and the one at the end of the selection minus one. It
	 * stops without changes when there is no range at the end of text while doStyles is armed, so
	 * pending formatting survives, or when the two ranges differ; otherwise the controls follow
	 * the range before the caret. Example: caret at 5 with no selection checks offset 4 twice.
	 */
	private void updateStyleControls()
	{
		StyleRange currentRange = null;
		StyleRange previousRange = null;
		Point p = getSelectionRange();
		try
		{
			if (p != null && p.x > 0)
			{
				currentRange = getStyleRangeAtOffset(p.x - 1);
				if ((p.x - 1 + p.y) >= 0)
				{
					previousRange = getStyleRangeAtOffset(p.x - 1 + p.y);
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		if (currentRange == null && doStyles && getText() != null && p.x >= getText().length())
		{ // keep current style settings
			return;
		}
		else
		if ((currentRange != null && !currentRange.equals(previousRange))
						|| (previousRange != null && !previousRange.equals(currentRange)))
		{
			return;
		}
		// update style controls to reflect text at cursor
		updateStyleControls(currentRange);
	}
	
	

	/**
	 * True when any available clipboard type is supported by ChatTextTransfer.
	 */
	private boolean hasChatTextType( Clipboard clipboard )
	{
		TransferData[] types = clipboard.getAvailableTypes();
		for( int i = 0; i < types.length; i++ )
		{
			if( ChatTextTransfer.getInstance().isSupportedType( types[i] ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Tries an image first, then chat-formatted text handed to the handler, then plain text
	 * limited to MAX_TEXT_CHARS. Only Throwables from the text paths are caught and logged at
	 * INFO.
	 */
	@Override
	public void paste()
	{
		if (handler == null ) return;
		
		if (pasteImageFromClipboard())
		{
			return;
		}
		
		try
		{
			Clipboard clipboard = new Clipboard(getDisplay());
			if( hasChatTextType( clipboard ))
			{
				Object o = null;
				// When image paste is disabled outside offline chats, the chat-format data is read
				// as plain text, so pasted images are not carried along.
				if( handler.isPasteImageDisabled() && !handler.isOfflineChat())
				{
					o = clipboard.getContents( TextTransfer.getInstance());
				}
				else
				{
					o = clipboard.getContents( ChatTextTransfer.getInstance() );
				}
				if( o instanceof String )
				{
					try
					{
						handler.appendText( (String) o, true, false);
						clipboard.dispose();
						return;
					}
					catch( Throwable e)
					{
						// If the handler fails to append the text, modification is re-enabled and
						// the plain-text paste below runs instead.
						annotationManager.enableModify();
					}
				}
			}
			
			// paste of plain text
			Object o = clipboard.getContents( TextTransfer.getInstance());
			clipboard.dispose();
			
			if( o instanceof String )
			{
				// support for multi line selections.
				String select = (String) o;
				String existingText = this.getText();
				int ii = ( existingText == null ? 0 : existingText.length());
				// Forcing a refresh while pasting makes the annotation providers recheck the
				// pasted text.
				AnnotationProviderManager.getInstance().setForceRefresh( true );
				if( select.length() + ii <= ImChatWindowHandler.MAX_TEXT_CHARS )
				{
					super.paste();
				}
				else
				{
					// paste enough to hit max size
					Point p = getSelectionRange();
					int delta = ( p != null ? p.y : 0 );
					// Inserts only as much as fits: with MAX_TEXT_CHARS at 100, 90 existing
					// characters and 5 of them selected, pasting 30 characters inserts the first
					// 100 minus 85, that is 15.
					insert( select.substring( 0, ImChatWindowHandler.MAX_TEXT_CHARS - ( ii - delta )));
					setCaretOffset( getText().length());
				}
				AnnotationProviderManager.getInstance().setForceRefresh( false );
				
			}
		}
		catch( Throwable e )
		{
            logger.log(Level.INFO,"couldn't paste text", e);
		}
	}

	private boolean bidi = false;

	/**
	 * Used in both directions on Mac: setting a 12 point font gives round(16.0000008), 16 points,
	 * and the HTML output turns 16 back into round(11.99999985), 12 points.
	 */
	private static final float INCREASE_RATE = 1.3333334F;
	
	/**
	 * Returns null in high contrast, otherwise CSS for the widget font's size, family and weight
	 * or style; bold is checked first, so a bold italic font produces only font-weight:bold. The
	 * color is added only when the default HTML job type is CLASSIC.
	 */
	private String getMyFontStyle()
	{
		if (Display.getDefault().getHighContrast()) return null;
		
		StringBuilder sb = new StringBuilder();
		
		// Attempt to get font size first
		if (this.getFont().getFontData()[0].getHeight() > 0)
		{
			sb.append("font-size:").append(fixFontHeightDecrease(this.getFont().getFontData()[0].getHeight()))
							.append("pt;");
		}
		
		if (this.getFont().getFontData()[0].getName() != null)
		{
			sb.append("font-family:").append(this.getFont().getFontData()[0].getName()).append(";");
		}
		int style = this.getFont().getFontData()[0].getStyle();
		
		if( (style & SWT.BOLD) == SWT.BOLD )
		{
			sb.append("font-weight:bold;");
		}
		else if((style & SWT.ITALIC) == SWT.ITALIC)
		{
			sb.append("font-style:italic;");
		}
		if ( this.getForeground() != null && HTMLJobFactory.JobType.CLASSIC == HTMLJobFactory.getDefaultJobType())
		{
			sb.append("color:").append(ImChatWindowUtil.hexify(this.getForeground().getRGB())).append(";");
		}
		
		return sb.toString();
	}

	public void setAccessibleText(String s)
	{
		accText = s;
	}

	/**
	 * @return the current foreground color (font color)
	 */
	public Color getCurrentForegroundColor()
	{
		return currForegroundColor;
	}
	
	public boolean isStrikeout()
	{
		return isStrikeOn;
	}
	
	/**
	 * True only for a LinkRange starting exactly at the offset; an offset inside a link gives
	 * false.
	 */
	private boolean isLink(int offset)
	{
		StyleRange[] ranges = getStyleRanges();
		if (ranges != null)
		{
			for (int rangesIndex = 0; rangesIndex < ranges.length; rangesIndex++)
			{
				if (ranges[rangesIndex] instanceof LinkRange && ranges[rangesIndex].start == offset)
				{
					return true;
				}
			}
		}
		return false;
	}
	public LocalResourceManager getResourceManager()
	{
		return resouceManager;
	}

	private int getFontStyle()
	{
		// Example: bold and italic both on give SWT.BOLD | SWT.ITALIC; neither gives 0, which is
		// SWT.NORMAL.
		return (isBoldOn ? SWT.BOLD : 0) | (isItalicOn ? SWT.ITALIC : 0);
	}

	private Font fixFontHeightIncrease(Font font)
	{
		// Only Mac fonts are scaled; every other platform gets the font unchanged.
		if( !OSUtils.isMac()) return font;
		FontData fontData = font.getFontData()[0];
				
		int height = Math.round(fontData.getHeight() * INCREASE_RATE);
		return createFont(fontData.getName(), height, fontData.getStyle());
	}
	
	private int fixFontHeightDecrease(int fontHeight)
	{
		if( !OSUtils.isMac()) return fontHeight;
		return Math.round(fontHeight / INCREASE_RATE);
	}

	// paste images from clipboard. If the clipboard holds an ImageTransfer type,
	// the image is embedded and true is returned.
	private boolean pasteImageFromClipboard()
	{
		if( handler.isPasteImageDisabled() )
		{
			// drop to default impl.
			try
			{
				Clipboard clipboard = new Clipboard(Display.getCurrent());
				TransferData[] types = clipboard.getAvailableTypes();
				clipboard.dispose();
				
				boolean hasImage = false;
				for( int i = 0; i < types.length; i++ )
				{
					if( ImageTransfer.getInstance().isSupportedType( types[i] ))
					{
						hasImage = true;
					}
				}
				if( hasImage )
				{
					MessageDialog.openError(getShell(), Messages.errorPastingImage, Messages.errorPastingImageMessage );
				}
				return false;
			}
			catch( Throwable t)
			{
			}
			return false;
		}
		
		try
		{
			
			Clipboard clipboard = new Clipboard( Display.getCurrent() );
			
			
			// check for image
			
			boolean hasImage = false;
			TransferData[] types = clipboard.getAvailableTypes();
			for( int i = 0; i < types.length; i++ )
			{
				if( ImageTransfer.getInstance().isSupportedType( types[i] ))
				{
					hasImage = true;
					break;
				}
			}
			if( !hasImage )
			{
				clipboard.dispose();
				return false;
			}
			
			Object o = clipboard.getContents( ImageTransfer.getInstance());
			clipboard.dispose();
			if( o instanceof byte[] )
			{
				try
				{
					// A null decode result means the bytes were not a usable bitmap, so paste goes
					// on to the text paths.
					final Image image = BitmapDecoder.loadbitmap( Display.getCurrent(), new ByteArrayInputStream((byte[]) o));
					if( image == null ) return false;
					handler.embedObject( new Embeddable()
					{
						public Image createDisplayImage() {return image;}
						public void run(){}
						public void destroy() { if( image != null && !image.isDisposed() ) image.dispose(); }
					});
					return true;
				}
				catch ( Throwable e )
				{
                    logger.log( Level.FINE, LogMessages.ImChatWindowHandler_5, e);
					return false;
				}
			}
			else
			if( o instanceof Image )
			{
				final Image image = (Image) o; 
				handler.embedObject( new Embeddable()
				{
					public Image createDisplayImage() {return image;}
					public void run(){}
					public void destroy() { if( image != null && !image.isDisposed() ) image.dispose(); }
				});
				
				return true;
			}
			else
			if( o instanceof ImageData )
			{
				final Image image = new Image( Display.getDefault(), (ImageData) o );
				handler.embedObject( new Embeddable()
				{
					public Image createDisplayImage() {return image;}
					public void run(){}
					public void destroy() { if( image != null && !image.isDisposed() ) image.dispose(); }
				});
				
				return true;
			}
		}
		catch ( Error e )
		{
            logger.log( Level.FINE, LogMessages.ImChatWindowHandler_4, e);
			return false;
			
		}
		
		return false;
	}

	/**
	 * Null when nothing was ever embedded; otherwise a new list, possibly empty, of the
	 * file-transfer objects in the table.
	 */
	public ArrayList<FileEmbeddable> getFileEmbeds()
	{
		if (this.embeddedObjects == null) return null;
		ArrayList<FileEmbeddable> files = new ArrayList<FileEmbeddable>();
		for (Enumeration<Embeddable> e = embeddedObjects.elements(); e.hasMoreElements();)
		{

			Embeddable ii = e.nextElement();
			if (ii instanceof FileEmbeddable)
			{
				files.add((FileEmbeddable) ii);

			}
		}
		return files;
	}

}
