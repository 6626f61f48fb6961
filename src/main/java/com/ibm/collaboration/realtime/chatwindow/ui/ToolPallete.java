package com.ibm.collaboration.realtime.chatwindow.ui;

import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.collaboration.realtime.chat.actions.RichTextAction;
import com.ibm.collaboration.realtime.chatwindow.ChatActionContributionItem;
import com.ibm.collaboration.realtime.chatwindow.ImChatActionDescriptor;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.actionset.TextPropertiesAction;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.ui.STStyleManager;
import com.ibm.collaboration.realtime.ui.util.ColorCache;
import com.ibm.collaboration.realtime.ui.util.ImageCache;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.rcp.jface.action.SActionContributionItem;
import com.ibm.rcp.jface.action.SToolBarManager;
import com.ibm.rcp.swt.swidgets.SToolBar;
import com.ibm.rcp.swt.swidgets.SToolItem;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * The Tool Pallete is the formatting portion of the Chat Window.  Besides its fixed style, font and color
 * actions, it shows the registered chat window actions of the format button type.
 */
public class ToolPallete extends Composite implements IPropertyChangeListener {

	private boolean isHighContrast = false;

	private static final Logger logger = Logger.getLogger(ToolPallete.class.getName());

	/**
	 * Check box action that toggles underline for the chat entry text.
	 */
	private class UnderlineAction extends RichTextAction {
		public UnderlineAction() {
			super(null, RichTextAction.AS_CHECK_BOX);
			setImageDescriptor(ImageCache.getImageDescriptor(ImChatPlugin.getDefault(),
			"images/toolbar/tb_18_underline_n.png"));
			setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImChatPlugin.getDefault(),
			"images/toolbar/tb_18_underline_d.png"));
			setToolTipText(Messages.ImChatWindowHandler_underlineTT);
			
			
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#run()
		 */
		@Override
		public void run() {
			// The checked state is never stored in the action; it is read back from the text area.
			// Firing CHECKED makes the contribution item call isChecked again so the button
			// matches the new text state. Focus goes back to the text area so typing continues.
			_textAreaControl.setUnderline( !_textAreaControl.isCurrentUnderline() );
			firePropertyChange(IAction.CHECKED, null, null);
			_textAreaControl.setFocus();
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#isChecked()
		 */
		@Override
		public boolean isChecked() {
			return _textAreaControl.isCurrentUnderline();
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#isEnabled()
		 */
		@Override
		public boolean isEnabled() {
			return _handler.isRichTextEnabled();
		}
		
		/**
		 * The id of the toolItem.
		 * 
		 * @see org.eclipse.jface.action.IAction#getId()
		 */
		@Override
		public String getId() {
			return "toolpalette.underline"; //$NON-NLS-1$
		}	
	}
	
	private final SActionContributionItem underlineAction = new SActionContributionItem(new UnderlineAction());
	
	
	/**
	 * Check box action that toggles bold for the chat entry text.
	 */
	private class BoldAction extends RichTextAction {
		public BoldAction() {
			super(null, RichTextAction.AS_CHECK_BOX);
			setImageDescriptor(ImageCache.getImageDescriptor(ImChatPlugin.getDefault(),
			"images/toolbar/tb_18_bold_n.png"));
			setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImChatPlugin.getDefault(),
			"images/toolbar/tb_18_bold_d.png"));
			setToolTipText(Messages.ImChatWindowHandler_boldTT);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#run()
		 */
		@Override
		public void run() {
			_textAreaControl.setBold( !_textAreaControl.isCurrentBold() );
			firePropertyChange(IAction.CHECKED, null, null);
			_textAreaControl.setFocus();
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#isChecked()
		 */
		@Override
		public boolean isChecked() {
			return _textAreaControl.isCurrentBold();
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#isEnabled()
		 */
		@Override
		public boolean isEnabled() {
			return _handler.isRichTextEnabled();
		}
		
		/**
		 * The id of the toolItem.
		 * 
		 * @see org.eclipse.jface.action.IAction#getId()
		 */
		@Override
		public String getId() {
			return "toolpalette.bold"; //$NON-NLS-1$
		}	
	}
	
	private final SActionContributionItem boldAction = new SActionContributionItem(new BoldAction());
	

	/**
	 * Check box action that toggles italic for the chat entry text.
	 */
	private class ItalicAction extends RichTextAction {
		public ItalicAction() {
			super(null, RichTextAction.AS_CHECK_BOX);
			setImageDescriptor(ImageCache.getImageDescriptor(ImChatPlugin.getDefault(),
			"images/toolbar/tb_18_italic_n.png"));
			setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImChatPlugin.getDefault(),
			"images/toolbar/tb_18_italic_d.png"));
			setToolTipText(Messages.ImChatWindowHandler_italicTT);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#run()
		 */
		@Override
		public void run() {
			_textAreaControl.setItalic(!_textAreaControl.isCurrentItalic());
			firePropertyChange(IAction.CHECKED, null, null);
			_textAreaControl.setFocus();
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#isChecked()
		 */
		@Override
		public boolean isChecked() {
			return _textAreaControl.isCurrentItalic();
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#isEnabled()
		 */
		@Override
		public boolean isEnabled() {
			return _handler.isRichTextEnabled();
		}
		
		/**
		 * The id of the toolItem.
		 * 
		 * @see org.eclipse.jface.action.IAction#getId()
		 */
		@Override
		public String getId() {
			return "toolpalette.italic"; //$NON-NLS-1$
		}		
	}
		
	private final SActionContributionItem italicAction = new SActionContributionItem(new ItalicAction());
	
	/** Reduce font size action; it is only added to the toolbar outside the OneUI theme.
	 */
	private class ReduceFontSizeAction extends RichTextAction {
		public ReduceFontSizeAction() {
			super(null, RichTextAction.AS_PUSH_BUTTON );
			setImageDescriptor(ImageCache.getImageDescriptor(ImChatPlugin.getDefault(),
			"images/toolbar/tb_18_reduce_text_n.png"));
			setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImChatPlugin.getDefault(),
			"images/toolbar/tb_18_reduce_text_d.png"));
			setToolTipText(Messages.ImChatWindowHandler_reduceFontSizeTT);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#run()
		 */
		@Override
		public void run() {
			_textAreaControl.changeFontSize(false);
			_textAreaControl.setFocus();
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#isChecked()
		 */
		@Override
		public boolean isChecked() {
			return true;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#isEnabled()
		 */
		@Override
		public boolean isEnabled() {
			return _handler.isRichTextEnabled();
		}
	}
	
	private class IncreaseFontSizeAction extends RichTextAction {
		public IncreaseFontSizeAction() {
			super(null, RichTextAction.AS_PUSH_BUTTON);
			setImageDescriptor(ImageCache.getImageDescriptor(ImChatPlugin.getDefault(),
			"images/toolbar/tb_18_enlarge_text_n.png"));
			setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImChatPlugin.getDefault(),
			"images/toolbar/tb_18_enlarge_text_d.png"));
			setToolTipText(Messages.ImChatWindowHandler_increaseFontSizeTT);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#run()
		 */
		@Override
		public void run() {
			_textAreaControl.changeFontSize(true);
			_textAreaControl.setFocus();
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#isEnabled()
		 */
		@Override
		public boolean isEnabled() {
			return _handler.isRichTextEnabled();
		}
	}
	
	private class DefaultFontAction extends RichTextAction {
		public DefaultFontAction() {
			super(null, RichTextAction.AS_PUSH_BUTTON);
			setImageDescriptor(ImageCache.getImageDescriptor(ImChatPlugin.getDefault(),
			"images/toolbar/tb_18_style_n.png"));
			setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImChatPlugin.getDefault(),
			"images/toolbar/tb_18_style_d.png"));
			setToolTipText(Messages.ImChatWindowHandler_returnToDefaultFontTT);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#run()
		 */
		@Override
		public void run() {
			// The color icons are reset along with the font, so the buttons do not keep showing
			// the old highlight and text colors.
			textBackgroundColorAction.setBackgroundColor(Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
			textForgroundColorAction.setForegroundColor(_textAreaControl.getForeground());
			_textAreaControl.resetToDefaultFontStyleAndHeight();	
			_textAreaControl.setFocus();
		}
		
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#isEnabled()
		 */
		@Override
		public boolean isEnabled() {
			return _handler.isRichTextEnabled();
		}
	}
	
	
	private class TextBackgroundColorAction extends RichTextAction {
		final ColorIcon backgroundColorIcon = new ColorIcon("images/toolbar/oneui/Highlight_Color_n.png"); 
		
		public TextBackgroundColorAction() {
			super(null, RichTextAction.AS_PUSH_BUTTON);
			setImageDescriptor(backgroundColorIcon.getImageDescriptor());
			setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImChatPlugin.getDefault(), "images/toolbar/Highlight_Color_d.png")); //$NON-NLS-1$
			setToolTipText(Messages.ImChatWindowHandler_textBackgroundTT);
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#run()
		 */
		@Override
		public void run() {
			setBackgroundColor(_textAreaControl.selectBackgroundColor());
			_textAreaControl.setFocus();
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#isEnabled()
		 */
		@Override
		public boolean isEnabled() {
			// disable the button in HC mode. Do not change the color in HC mode
			if (isHighContrast || SwtUtils.usingHighContrast())
				return false;
			return _handler.isRichTextEnabled();
		}
		
		public void setBackgroundColor(final Color color) {
			// A null color is ignored. The icon image is replaced only when setColor returns true.
			if(color != null && backgroundColorIcon.setColor(color)) {
				setImageDescriptor(backgroundColorIcon.getImageDescriptor());
			}
		}
	}
	
	private final TextBackgroundColorAction textBackgroundColorAction = new TextBackgroundColorAction();
	

	private class TextForgroundColorAction extends RichTextAction {
		final ColorIcon foregroundColorIcon = new ColorIcon("images/toolbar/oneui/Font_Color_n.png");
		
		public TextForgroundColorAction() {
			super(null, RichTextAction.AS_PUSH_BUTTON);
			setImageDescriptor(foregroundColorIcon.getImageDescriptor());
			setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImChatPlugin.getDefault(), 
					"images/toolbar/Font_Color_d.png")); //$NON-NLS-1$
			setToolTipText(Messages.ImChatWindowHandler_textColorTT);
		}
			
		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#run()
		 */
		@Override
		public void run() {
			setForegroundColor(_textAreaControl.selectForegroundColor());
			_textAreaControl.setFocus();
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#isEnabled()
		 */
		@Override
		public boolean isEnabled() {
			// disable the button in HC mode. Do not change the color in HC mode
			if (isHighContrast || SwtUtils.usingHighContrast())
				return false;
			return _handler.isRichTextEnabled();
		}
		
		public void setForegroundColor(final Color color) {
			if(color != null && foregroundColorIcon.setColor(color)) {
				setImageDescriptor(foregroundColorIcon.getImageDescriptor());
			}
		}
	}
	
	private final TextForgroundColorAction textForgroundColorAction = new TextForgroundColorAction();
	
	private final ChatActionContributionItem bgColorItem = new ChatActionContributionItem(textBackgroundColorAction);
	private final ChatActionContributionItem fgColorItem = new ChatActionContributionItem(textForgroundColorAction);

	private ChatActionContributionItem textPropsItem = null;
	
	private final SToolBar 		toolBar;
	private final SToolBarManager _manager;
	private final StyledTextChatArea _textAreaControl;
	private final ImChatWindowHandler _handler;
	private final boolean isOneUI = ColorCache.isOneUITheme();

	
	/**
	 * Create a Tool Pallete.  The Tool Pallete controls the style of the chat entry box.  
	 * 
	 * @param compositeParent - parent of the tool pallete
	 * @param style - style of the tool pallete
	 * @param handler - the chat window handler 
	 * @param textArea - the styledText chat area widget to send changes to
	 */
	public ToolPallete(Composite compositeParent, int style, final ImChatWindowHandler handler, final StyledTextChatArea textArea) {
		// textArea must be non-null. This palette listens on it for the "style" and "HC"
		// properties.
		super(compositeParent, style);
		_handler = handler;
		_textAreaControl = textArea;
		_textAreaControl.addPropertyChangeListener(this);
		
		final FormLayout layout = new FormLayout();
		// Leaves a 2-pixel strip of the composite's background color visible below the toolbar.
		layout.marginBottom = 2;
		this.setLayout(layout);
		//Set background color
		this.setBackground(ColorCache.getColor("ACTION_BAR_BOTTOM_BORDER"));
		
		// Groups must be added before any descriptor is loaded, because addToolBarItem places
		// items with prependToGroup on these ids. A descriptor toolbar path of "format/<group>"
		// must name one of them.
		_manager = new SToolBarManager(8388612);
		
		// used for bucketing tool items into groups. Used while adding
		// tool items added by ImChatActionDescriptor items
		_manager.add(new Separator("style"));
		_manager.add(new Separator("font"));
		_manager.add(new Separator("color"));
		_manager.add(new Separator("insert"));
		
		_manager.add(new GroupMarker("insertStart"));
		_manager.add(new GroupMarker("insertMiddle"));
		_manager.add(new GroupMarker("insertEnd"));
		
		_manager.add(new GroupMarker("send"));
		_manager.add(new GroupMarker("sendStart"));
		_manager.add(new GroupMarker("sendMiddle"));
		_manager.add(new GroupMarker("sendEnd"));
		
		_manager.add(new Separator("additions"));
		_manager.add(new Separator("end"));
		final ArrayList<ImChatActionDescriptor> actions = ImChatPlugin.getDefault().getChatWindowActions();
		if(actions != null) {
			for (final ImChatActionDescriptor descriptor : actions) {
				if (descriptor.getButtonType() == ChatWindowAction.FORMAT_ACTION) {
					addToolBarItem(descriptor);
				}
			}
		}
		
		// Fixed order setting on toolbar
		_manager.prependToGroup("color", bgColorItem);
		_manager.prependToGroup("color", fgColorItem);
		
		_manager.prependToGroup("style", underlineAction);
		_manager.prependToGroup("style", italicAction);
		_manager.prependToGroup("style", boldAction);
		
		// Outside OneUI the font group is always filled. In OneUI it is filled only when the
		// showFontSetting preference is true (default true). When it is false, textPropsItem stays
		// null and the dispose listener skips it.
		if( !isOneUI ||
			//oneui case and this preference is true.
			Platform.getPreferencesService().getBoolean("com.ibm.collaboration.realtime.chatwindow","showFontSetting", true,null)
		) {

			//In oneui theme do not add Increase or reduce font size buttons nor "return to def font" button
			if (!isOneUI) {
				_manager.appendToGroup("font",  new ChatActionContributionItem(new IncreaseFontSizeAction()));
				_manager.appendToGroup("font", new ChatActionContributionItem(new ReduceFontSizeAction()));
				
						_manager.appendToGroup("font",  new ChatActionContributionItem(new DefaultFontAction()));
			}

			final TextPropertiesAction textPropertiesAction = new TextPropertiesAction(Messages.edit_text_properties, IAction.AS_PUSH_BUTTON);
			textPropertiesAction.setChatWindowHandler(_handler);
			// Kept in a field because the dispose listener disposes this item separately from the
			// manager.
			_manager.appendToGroup("font", this.textPropsItem = new ChatActionContributionItem(textPropertiesAction));
		}
		this.toolBar = (SToolBar)(Object) _manager.createControl2(this);

		STStyleManager.setStyles(this.toolBar);
		this.toolBar.setData("class","chatActionBar");
		if(OSUtils.isMac()){
			this.toolBar.addKeyListener(new KeyAdapter(){
				public void keyPressed(KeyEvent event) {
					/*
					 * handle the Cmd + W on the Mac only. Shortcut for closing the shell
					 */
					if ((event.stateMask == SWT.COMMAND) && (event.keyCode == 'w')){
						_handler.close();
					} 
				}
			});
		}
		this.toolBar.getAccessible().addAccessibleListener(
				new AccessibleAdapter() {
					public void getHelp(AccessibleEvent e) {
						e.result = ""; //$NON-NLS-1$
					}
				}
		);
		this.toolBar.getAccessible().addAccessibleControlListener(	
				new AccessibleControlAdapter() {
					public void getRole(AccessibleControlEvent e) {
						if(e.childID != ACC.CHILDID_SELF) {
							final SToolItem item = ToolPallete.this.toolBar.getItem(e.childID);
							if (item != null && ((item.getStyle() & SWT.DROP_DOWN) > 0))
								e.detail = ACC.ROLE_SPLITBUTTON;
						}	
					}
				}	
		);

		
		FormData data = new FormData();
		// The toolbar is attached at the top left and stretched to the full width of the palette.
		data.top = data.left = new FormAttachment(0,0);
		data.right = new FormAttachment(100,0);
		this.toolBar.setLayoutData(data);
		
		addDisposeListener(new DisposeListener(){
			// Both color icons and the manager are disposed together with this widget.
			// textPropsItem is nulled after disposal so it is not disposed twice.
			public void widgetDisposed(DisposeEvent e){
				ToolPallete.this.textForgroundColorAction.foregroundColorIcon.dispose();
				ToolPallete.this.textBackgroundColorAction.backgroundColorIcon.dispose();
				ToolPallete.this._manager.dispose();
				if (ToolPallete.this.textPropsItem != null) {
					ToolPallete.this.textPropsItem.dispose();
					ToolPallete.this.textPropsItem = null;
				}
			}
		});
	}

	/**
	 * SWT's checkSubclass rejects subclasses of its widgets. This empty override allows
	 * ToolPallete to extend Composite.
	 */
	protected void checkSubclass () {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	public void propertyChange(final PropertyChangeEvent event) {
		final String property = event.getProperty();
		// A "style" event means the caret style changed, so the three toggles re-read their
		// checked state and both color icons are repainted.
		if("style".equals(property)) {
			final StyleRange styleRange = (StyleRange) event.getNewValue();
			boldAction.update(IAction.CHECKED);
			italicAction.update(IAction.CHECKED);
			underlineAction.update(IAction.CHECKED);
			
			//The style range can be null
			if ( styleRange 	!= null ) {
				final Color newBackgroundColor = styleRange.background, newForegroundColor = styleRange.foreground;
				this.textBackgroundColorAction.setBackgroundColor(newBackgroundColor != null? newBackgroundColor: Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
				this.textForgroundColorAction.setForegroundColor(newForegroundColor != null? newForegroundColor: Display.getDefault().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
			}
			else {
				this.textBackgroundColorAction.setBackgroundColor(Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
				this.textForgroundColorAction.setForegroundColor( _textAreaControl.getForeground() != null ?_textAreaControl.getForeground() : Display.getDefault().getSystemColor(SWT.COLOR_LIST_FOREGROUND) );
			}
		}else if("HC".equals(property)) {
			// A null value leaves the flag unchanged, but both color items still re-query their
			// enablement.
			Boolean value = (Boolean)event.getNewValue();
			if (value != null)
				isHighContrast = value;
			//force color background and color foreground items to update...
			bgColorItem.update(IAction.ENABLED);
			fgColorItem.update(IAction.ENABLED);
		}
	}

	/**
	 * Get the SToolbarManager for this ToolPallete
	 * @return the toolbar manager of this tool pallete
	 */
	public SToolBarManager getSToolBarManager(){
		return _manager;
	}

	/**
	 * Update the enablements of the rich text contribution items
	 */
	public void setRichTextEnabled(boolean enable) {
		// Only items whose action is a RichTextAction re-query isEnabled. Other items keep their
		// current enablement.
		SToolItem[] toolItems = toolBar.getItems();
		for(int i=0; i<toolItems.length; i++) {
			Object data = toolItems[i].getData();
			if( data instanceof SActionContributionItem ) {
				SActionContributionItem contributionItem = (SActionContributionItem) data;

				//update the contribution item only if it is a rich text action
				if( contributionItem.getAction() instanceof RichTextAction ) {
					contributionItem.update(IAction.ENABLED);
				}
			}
		}
	}
	
	/**
	 * Updates the enablement of the toolbar item with the given id, or adds it
	 * from the registered chat window actions if it is not on the toolbar yet.
	 * @param contributionItemId -- ImChatActionDescriptor's ID
	 */
	public void updateContributionItem(String contributionItemId) {
		
		// contributionItemId must be non-null. Only the first toolbar item with that id is
		// updated.
		SToolItem[] toolItems = toolBar.getItems();
		boolean isFound = false;
		
		// first see if contribution item whose Id same as contributionItemId
		for(int i=0; i<toolItems.length; i++) {
			Object data = toolItems[i].getData();
			if( data instanceof SActionContributionItem ) {
				SActionContributionItem contributionItem = (SActionContributionItem)data;
				
				if( contributionItemId.equals(contributionItem.getId()) ) {
					//update this contribution item only
					contributionItem.update(IAction.ENABLED);
					isFound = true;
					break;
				}
			}
		}
		
		// if can't find contribution item whose Id same as contributionItemId,
		// create this new contribution item only
		if( !isFound ) {
			// When no item has that id yet, every FORMAT_ACTION descriptor with the same id is
			// loaded.
			final ArrayList<ImChatActionDescriptor> actions = ImChatPlugin.getDefault().getChatWindowActions();
			if( actions != null ) {
				for( final ImChatActionDescriptor descriptor : actions ) {
					if( descriptor.getId().equals(contributionItemId) && 
						descriptor.getButtonType() == ChatWindowAction.FORMAT_ACTION ) {
						
						addToolBarItem(descriptor);
					}
				}
			}
		}
	}
			

	//----------------
	// private methods
	//----------------
	
	
	/**
	 * Load a toolbar contribution and corresponding gear menu contribution (if any)
	 * from the given descriptor.
	 * @param descriptor
	 */
	private void addToolBarItem( ImChatActionDescriptor descriptor ) {
		
		try {
			final ChatWindowAction action = descriptor.getAction();
			// The conversation id prefix lets log lines from several chat windows be told apart.
			if( logger.isLoggable(Level.FINER) ) {
				logger.finer("[" + _handler.getConversationId() + "] " + 
							 "create Tool Pallete Action: " + action.getId() + ", " + action);
			}
			
			action.setChatWindowHandler(_handler);
			action.setSToolBarManager(_manager);
			if( action.isVisible() ) {
				final String toolbarPath = action.getToolbarPath();
				// if toolbarPath is not set make sure that the conversation
				// picks up a location/group to attach its contribution item
				final String path;
				if ((toolbarPath == null || toolbarPath.length() == 0))
					path = "additions";
				else {
					// Any path with "format/" keeps the text after the first seven characters, so
					// "format/color" goes to the "color" group. An empty or null path, or one
					// without "format/", falls back to "additions".
					if (toolbarPath.indexOf("format/") == -1) {
						path = "additions";
					}
					else {
						path = toolbarPath.substring("format/".length());
					}
				}
				// Prepended, so a later descriptor for the same group appears before an earlier
				// one.
				_manager.prependToGroup(path, new ChatActionContributionItem(action));
				
				final String menubarPath = action.getMenubarPath();
				if( menubarPath != null ) {
					try {
						// The gear menu entry is added only when no item with this action's id
						// exists yet at menubarPath. Repeated loads of the same descriptor
						// therefore do not duplicate the menu entry.
						if( _handler.getGearMenuComposite().findUsingPath(menubarPath, action.getId()) == null ) {
							
							// The menu gets its own action from the descriptor rather than the
							// toolbar one. Its images are cleared below so the menu entry shows
							// without an icon.
							final ChatWindowAction action2 = descriptor.getAction();
							if( logger.isLoggable(Level.FINER) ) {
								logger.finer("[" + _handler.getConversationId() + "] " + 
											 "create Gear Menu Action: " + action2.getId() + ", " + action2);
							}
							
							action2.setChatWindowHandler(_handler);
							action2.doEnablement();
							
							action2.setImageDescriptor(null);
							action2.setDisabledImageDescriptor(null);
							action2.setHoverImageDescriptor(null);
							
							// If the menu group cannot take the action, the action is disposed
							// here, since nothing else holds it.
							if (_handler.getGearMenuComposite().appendToGroup(menubarPath, action2)) {
								_handler.getGearMenuComposite().getMenuManager().update();
							}
							else {
								action2.dispose();
							}
						}
					}
					catch (final Exception e) {
						logger.log(Level.FINE, e.getMessage(), e);
					}
				}
				
				// now check the enablement of the action
				try {
					// If enablement throws, the action is disposed and the item with the
					// descriptor's id is removed from the manager.
					action.doEnablement();
				}
				catch (final Exception e) {
					logger.log(Level.FINE, e.getMessage(), e);
					action.dispose();
					_manager.remove(descriptor.getId());
				}
			}
			else {
				action.dispose();
			}
		}
		catch (final Throwable e) {
			logger.log(Level.FINE, e.getMessage(), e);
		}
	}

}
