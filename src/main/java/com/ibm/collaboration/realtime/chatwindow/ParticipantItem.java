/*
 * Paints one row of a custom participant list: a striped background, an optional photo fitted into
 * a 32-pixel square, a status icon, a typing indicator, the name and title, a bottom border and a
 * focus ring. The parent list assigns the row rectangle through setBounds and calls onPaint with
 * its GC. setData binds an ImChatWindowPartner and registers a person listener whose events are
 * moved to the UI thread and trigger a redraw of just this row. Photos come from the directory
 * info's ImagePath or from a photo provider. Local files load in a background job that swaps the
 * photo field, then redraws and disposes the old image on the UI thread.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.people.PeopleServiceInternal;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.internal.PeopleCacheMgr;
import com.ibm.collaboration.realtime.people.internal.livenames.UserDataProviderServiceImpl;
import com.ibm.collaboration.realtime.people.ui.UserDataListener;
import com.ibm.collaboration.realtime.people.ui.UserDataProviderExt;
import com.ibm.collaboration.realtime.ui.ImageMgr;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.util.OSUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;

public class ParticipantItem extends Item {
	private static final Logger			logger					= Logger.getLogger(ParticipantItem.class.getName());
	/** The left margin */
	private static final int		LEFT_MARGIN				= 12;
		
	/** The spacing between the image and the right border */
	private static final int		RIGHT_MARGIN			= 12;

	/** The spacing between the image and text and the top border. */
	public static final int			TOP_MARGIN				= 8;

	/** The spacing between the text and the top border without photo */
	private static final int		NO_PHOTO_TOP_MARGIN		= 6;
	
	/** The image size toward photo view */
	private static final int		PHOTO_SIZE				= 32;

	/** The padding between image and title text */
	private static final int		PHOTO_TEXT_PADDING		= 8;
	
	/** The horizontal offset of the status icon */
	private static final int		STATUS_ICON_LOC_X_OFFSET	= 2;

	/** The vertical offset of the status icon */
	private static final int		STATUS_ICON_LOC_Y_OFFSET	= 3;

    /** The item type for name, photo and status icon */
    private static final int            ITEM_TYPE_A                 = 0;
    
	/**
	 * Shared placeholder shown when no usable photo exists; dispose() only releases the per-item
	 * photo, so this image stays valid for every item.
	 */
	private static final Image		noImage					= ImageMgr.getInstance().getImage(
																	OSUtils.isMac() ? "images/Image_Placeholder.png"
																			: "images/Image_Placeholder_32x32.png");

	private ParticipantList			parent;
	private ImChatWindowPartner		chatPartner;
	private Image					photo;
	private String					imagePath;
	private String					titleText;
	/**
	 * Starts empty, so a redraw before setBounds invalidates a zero-sized area.
	 */
	private Rectangle				g_itemRect				= new Rectangle(0, 0, 0, 0);
	private boolean					g_bIsSelected;
	private boolean					g_bIsFocusOn;
	private UserDataProviderExt photoProvider;
	/**
	 * Set while a provider request is outstanding so repeated paints do not ask again; it is
	 * cleared only when the listener receives a non-empty URL.
	 */
	private boolean photoProviderInUse = false;

	/**
	 * Person events may arrive off the UI thread, so handling is posted to the display thread
	 * before any widget state is touched.
	 */
	private PropertyChangeListener personPropertyChangeListener = new PropertyChangeListener() {
		public void propertyChange(final PropertyChangeEvent evt) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					doPropertyChange(evt);
				}
			});
		}
	};

	/**
	 * Callback from the photo provider, which may answer after getPhotoUrl has returned.
	 */
	private class PhotoLoadedListener implements UserDataListener{
		@Override
		public void photoLoaded(Person p, String photoUrl) {
			if (photoUrl == null || photoUrl.isEmpty())
				return;
			
			photoProviderInUse = false;
			File imgFile = new File(photoUrl);
			// An existing local file is loaded directly; an http address is handed to the people
			// service, which sets the person image and leads to later property events; any other
			// value is ignored.
			if(imgFile.exists()){
				setParticipantImageFromURL(photoUrl);
			}
			else if(photoUrl.startsWith("http")){
				PeopleServiceInternal peopleService = PeopleUtil.getPeopleService();
				if(peopleService != null){
					peopleService.setPersonImage(photoUrl, p);
				}
				else{
					logger.warning("Can not get PeopleService!");
				}
			}
		}
	
	}
	/**
	 * Constructs a new item and attaches it to the provided parent list
	 * widget.
	 */
	public ParticipantItem(ParticipantList parent, int style) {
		// Appends the new item after the current last item.
		this(parent, style, parent.getItemCount());
	}

	/**
	 * Constructs a new item and attaches it to the provided parent list
	 * widget at a given position.
	 */
	public ParticipantItem(ParticipantList parent, int style, int index) {
		super(parent, style);
		this.parent = parent;
		this.parent.addItem(this, index);
		// Each item keeps its own provider for lookups in getParticipantImage.
		this.photoProvider = (new UserDataProviderServiceImpl()).getUserDataProvider();
	}

	/**
	 * Disposes the item and any associated resources it used.
	 */
	public void dispose() {
		if (this.photo != null) {
			if (logger.isLoggable(Level.FINER))
				logger.finer("Dispose image: " + this.photo + " for participant: " + this.chatPartner.getName());
			this.photo.dispose();
			this.photo = null;
		}
		this.titleText = null;
		this.imagePath = null;
		// Removing the listener stops the person from delivering further events to this disposed
		// item.
		if(this.chatPartner != null)
			this.chatPartner.getPerson().removePropertyChangeListener(this.personPropertyChangeListener);
		super.dispose();
	}

	private void doPropertyChange(final PropertyChangeEvent evt) {

		// The item can be disposed between the asyncExec post and this run, so late events are
		// dropped.
		if (isDisposed())
			return;
			
		String property = evt.getPropertyName();
		if (property != null) {
			boolean needUpdate = false;
			if (property.compareTo("directoryInfo") == 0) {
				DirectoryInfo info = chatPartner.getPerson().getDirectoryInfo();
				if(info!=null){
					String image = (String) info.get("ImagePath");
					String title = (String) info.get("Title");
					
					
					// A path equal to the cached one is skipped to avoid reloading; for example
					// cached "a.png" and new "a.png" does nothing, while "b.png" schedules a load
					// and updates imagePath at once, before the job finishes.
					if (image != null && (imagePath == null || !image.equals(imagePath))) {
						setParticipantImageFromURL(image);
						imagePath = image;
						needUpdate = true;
						if (logger.isLoggable(Level.FINER))
							logger.finer("Image is changed for participant {" + this.chatPartner.getName() + "}: "
									+ imagePath);
					}
					if (title != null && (titleText == null || !title.equals(titleText))) {
						titleText = title;
						needUpdate = true;
						if (logger.isLoggable(Level.FINER))
							logger.finer("Title is changed for participant {" + this.chatPartner.getName() + "}: "
									+ titleText);
					}
				}
			}else if (property.compareTo("status") == 0) {
				needUpdate = true;
			} else if (property.compareTo("alerts") == 0) {
				needUpdate = true;
			} else if (property.compareTo("statusImgKey")==0) {
				needUpdate = true;
			}
			
			if(needUpdate)
				redraw();
		}
	}
	
	/**
	 * Draw the photo
	 * 
	 * @param gc
	 */
	private void drawPhoto(GC gc) {

		if (!this.parent.isShowPhotoView())
			return;

		// Lazy load on first paint; the load runs asynchronously, so the first paint usually shows
		// the placeholder.
		if (this.photo == null)
			this.photo = getParticipantImage();
		
		
		Image  profilePic = null;
		if (this.photo != null && !this.photo.isDisposed())
			profilePic = this.photo;
		else
			profilePic =noImage;
			
		Rectangle imgBnd = profilePic.getBounds();
		int desDeltaX = 0;
		int desDeltaY = 0;
		int desitionwidth = 0;
		int desitionheight = 0;
		
		int xCoord = this.g_itemRect.x + LEFT_MARGIN ;
		int yCoord = this.g_itemRect.y + getTopMargin();
		int ovalSize = PHOTO_SIZE;
		
		//To make the picture center, should get real image size firstly, then calculate the correct coordinates
		desitionheight = ovalSize;
		desitionwidth = ovalSize;
		
		// Fits the longer side to 32 and centres the shorter one; a 64x32 image gives desDeltaY =
		// 32*32/128 = 8, so it is drawn 32x16 starting 8 pixels lower. Integer division truncates
		// the offset.
		if(imgBnd.width > imgBnd.height){
			desDeltaY = (imgBnd.width - imgBnd.height) * ovalSize / (imgBnd.width * 2);
			desitionheight = ovalSize - desDeltaY*2;
		}else if(imgBnd.width < imgBnd.height){
			desDeltaX = (imgBnd.height - imgBnd.width) * ovalSize / (imgBnd.height * 2);
			desitionwidth = ovalSize- desDeltaX*2;
		}
		xCoord = xCoord + desDeltaX;
		yCoord = yCoord + desDeltaY;

		gc.drawImage(profilePic, 0, 0, imgBnd.width, imgBnd.height, xCoord, yCoord, desitionwidth, desitionheight);
	}

	private void drawStatusIcon(GC gc) {
		Image img = this.chatPartner.getPerson().getStatusImage();
		if (img != null && !img.isDisposed()) {
			Rectangle imgBnd = img.getBounds();
			if (this.parent.isShowPhotoView()) {
				if (OSUtils.isMac()) {
					// Places the icon over the photo's bottom-right corner; with a 16-pixel icon x
					// is row x + 12 + 32 - 16 + 2 = row x + 30, with extra 6 and 3 pixel shifts on
					// Mac.
					gc.drawImage(img, this.g_itemRect.x + LEFT_MARGIN + PHOTO_SIZE - imgBnd.width + STATUS_ICON_LOC_X_OFFSET + 6, this.g_itemRect.y + getTopMargin() + PHOTO_SIZE - imgBnd.height + STATUS_ICON_LOC_Y_OFFSET + 3);
				} else {
					gc.drawImage(img, this.g_itemRect.x + LEFT_MARGIN + PHOTO_SIZE - imgBnd.width + STATUS_ICON_LOC_X_OFFSET, this.g_itemRect.y + getTopMargin() + PHOTO_SIZE - imgBnd.height + STATUS_ICON_LOC_Y_OFFSET);
				}
			} else {
				// Without photos the icon sits at the left margin, where drawText leaves room for
				// it.
				gc.drawImage(img, this.g_itemRect.x + LEFT_MARGIN, this.g_itemRect.y + getTopMargin());
			}
		}
	}

	/**
	 * Draw a typing indicator
	 * @param gc
	 */
	private void drawTypingIndicator(GC gc) {
		Image typingImage = ImChatPlugin.getDefault().getImageRegistry()
		.get(ImChatPlugin.IMAGE_TYPING);
	
		if (typingImage != null && !typingImage.isDisposed()) {
			Rectangle imgBnd = typingImage.getBounds();
			if (this.parent.isShowPhotoView()) {
				// In photo view the indicator sits at the bottom left, half a margin in from the
				// edge.
				gc.drawImage(typingImage, this.g_itemRect.x + LEFT_MARGIN/2, this.g_itemRect.y  + this.g_itemRect.height -getTopMargin() -imgBnd.height);
			} else {
				// In list view it is centred vertically at the same x offset used for the status
				// icon.
				gc.drawImage(typingImage, this.g_itemRect.x + STATUS_ICON_LOC_X_OFFSET, this.g_itemRect.y + (this.g_itemRect.height -imgBnd.height)/2);
			}
		}
	}

	/**
	 * Returns null when there is no usable status image; drawText uses this to decide how far to
	 * indent the name.
	 */
	private Rectangle getStatusImageBounds() {
		Image img = this.chatPartner.getPerson().getStatusImage();
		if (img != null && !img.isDisposed()) {
			return img.getBounds();
		} else {
			return null;
		}
	}

	/**
	 * Paint the participant's name depend on the location of profile
	 * @param gc
	 */
	private void drawText(GC gc) {
		// Colour and font follow the join state; selection then overrides only the foreground
		// colour.
		if (isJoined()) {
			gc.setForeground(this.parent.getItemSkin().nameColor);
			gc.setFont(this.parent.getItemSkin().nameFont);
		} else {
			gc.setForeground(this.parent.getItemSkin().disabledNameColor);
			gc.setFont(this.parent.getItemSkin().disabledNameFont);
		}
		if ((isSelected()) && (this.parent.getItemSkin().selectedTextColor != null)) {
			gc.setForeground(this.parent.getItemSkin().selectedTextColor);
		}
		if(this.parent.isShowPhotoView()){
			// Space right of the photo, e.g. a 200-pixel row gives 200 - 32 - 24 - 8 = 136 pixels
			// before the name is cut.
			int maxLength = g_itemRect.width - PHOTO_SIZE - 2*LEFT_MARGIN - PHOTO_TEXT_PADDING;
			String text = SwtUtils.cutText(gc, getText(), maxLength);
			gc.drawText(text, this.g_itemRect.x + LEFT_MARGIN + PHOTO_SIZE + PHOTO_TEXT_PADDING, this.g_itemRect.y + getTopMargin());
	
			String title = getParticipantTitle();
			if (title != null) {
				// The title is drawn one line below, offset by the height of the cut name text.
				Point text_size = gc.textExtent(text);
				if (isJoined()) {
					gc.setForeground(this.parent.getItemSkin().titleColor);
					gc.setFont(this.parent.getItemSkin().titleFont);
				} else {
					gc.setForeground(this.parent.getItemSkin().disableTitleColor);
					gc.setFont(this.parent.getItemSkin().disabledTitleFont);
				}
				if ((isSelected()) && (this.parent.getItemSkin().selectedTextColor != null))
					gc.setForeground(this.parent.getItemSkin().selectedTextColor);
				gc.drawText(SwtUtils.cutText(gc, title, maxLength), this.g_itemRect.x + LEFT_MARGIN + PHOTO_SIZE + PHOTO_TEXT_PADDING, this.g_itemRect.y + getTopMargin() + text_size.y);
			}
		}else{
			Rectangle imgBnd = getStatusImageBounds();
			if(imgBnd != null){
				// Leaves room for the icon, e.g. width 200 with a 16-pixel icon gives 200 - (12 +
				// 16 + 8 + 12) = 152.
				int maxLength = g_itemRect.width - (LEFT_MARGIN+imgBnd.width +PHOTO_TEXT_PADDING+RIGHT_MARGIN);
				gc.drawText(SwtUtils.cutText(gc, getText(), maxLength), this.g_itemRect.x + LEFT_MARGIN + imgBnd.width+PHOTO_TEXT_PADDING, this.g_itemRect.y + getTopMargin());
			}
			else{
				int maxLength = g_itemRect.width - (LEFT_MARGIN+LEFT_MARGIN);
				gc.drawText(SwtUtils.cutText(gc, getText(), maxLength), this.g_itemRect.x + LEFT_MARGIN, this.g_itemRect.y + getTopMargin());
			}
		}
	}

	/**
	 * Returns a rectangle describing the receiver's size and location relative
	 * to its parent.
	 */
	public Rectangle getBounds() {
		checkWidget();
		// Returns a copy so callers cannot move the row by editing the result.
		return new Rectangle(this.g_itemRect.x, this.g_itemRect.y, this.g_itemRect.width, this.g_itemRect.height);
	}

	/**
	 * Get the participant image
	 * 
	 * @return
	 */
	private Image getParticipantImage() {

		/*
		 * If the image is cached, returned directly
		 */
		if (this.photo == null)
			if (getData() instanceof ImChatWindowPartner) {
				// Reads the partner from getData rather than the chatPartner field.
				ImChatWindowPartner partner = (ImChatWindowPartner) this.getData();
				DirectoryInfo info = partner.getPerson().getDirectoryInfo();
				String url = null;
				if(info !=null){
					url = (String) info.get("ImagePath");
					if(url != null)
						setParticipantImageFromURL(url);
				}
				// Only when the directory gives no path is the provider asked; it may return a URL
				// now or report one later through PhotoLoadedListener.
				if(url == null){
					if(this.photoProvider != null && !this.photoProviderInUse){
						this.photoProviderInUse = true;
						url= this.photoProvider.getPhotoUrl(partner.getPerson(), new PhotoLoadedListener());
					}
					else{logger.warning("There is no photo provider at all. Can not find user photo!");}
				}
				
				if(url != null)
					setParticipantImageFromURL(url);
			}
		// Usually still null here, because loading completes in a job after this returns.
		return this.photo;
	}

	/**
	 * Load the image from the given local path; http URLs are only logged
	 * 
	 * @param url
	 */
	private void setParticipantImageFromURL(final String url) {
		// A prefix test; web addresses are not fetched here, only logged.
		if(url.indexOf("http")==0){
			if (logger.isLoggable(Level.FINE))
				logger.fine("Need to download image for participant {" + this.chatPartner.getName() + "}: "
						+ url);
			return;
		}
		final String GETIMAGEFROMURL_JOB_NAME = "GetImageFromFile Job";
		Job job = new Job(GETIMAGEFROMURL_JOB_NAME) {
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// Builds a file URL from the local path.
					ImageDescriptor desc = ImageDescriptor.createFromURL(new URL("file:///" + url));
					if (desc != null) {
						final Image oldImage;
						// With false, createImage returns null on failure instead of a default
						// missing image, which the branch below relies on.
						Image newImage = desc.createImage(false);
						if (newImage == null) {
							if(logger.isLoggable(Level.FINE))
								logger.fine("Failed to create image: " + url + " for participant: " + ParticipantItem.this.chatPartner.getName());
						} else {
							if (logger.isLoggable(Level.FINER))
								logger.finer("create image: " + newImage + " for participant: " + ParticipantItem.this.chatPartner.getName());
							// The field swap happens on the job thread; the old image is disposed
							// later on the UI thread, after the redraw request.
							oldImage = ParticipantItem.this.photo;
							ParticipantItem.this.photo = newImage;
							
							getDisplay().asyncExec(new Runnable()
							{
								public void run()
								{
									redraw();
									if((oldImage != null) && (!oldImage.isDisposed())){
										if (logger.isLoggable(Level.FINER))
											logger.finer("dispose old image: " + oldImage + " for participant: " + ParticipantItem.this.chatPartner.getName());
										oldImage.dispose();
									}
								}
							});
						}
					}

				} catch (Throwable e) {
					if(logger.isLoggable(Level.WARNING))
						logger.log(Level.WARNING, "Failed to create new image for participant: " + ParticipantItem.this.chatPartner.getName(), e);
				}
				
				return Status.OK_STATUS;
			}
		};
		// A system job is hidden from the progress views.
		job.setSystem(true);
		job.schedule();
	}

	/**
	 * Get the participant title
	 * 
	 * @return
	 */
	private String getParticipantTitle() {
		
		// Looked up from directory info only while no title is cached; later changes arrive
		// through doPropertyChange.
		if (this.titleText == null)
			if (this.getData() instanceof ImChatWindowPartner) {
				ImChatWindowPartner partner = (ImChatWindowPartner) this.getData();
				DirectoryInfo info = partner.getPerson().getDirectoryInfo();
				if(info !=null)
					this.titleText = (String) info.get("Title");
				
			}
		
			return this.titleText;
	}

	/**
	 * Return the margin between the text and the top border.
	 * 
	 * @return
	 */
	private int getTopMargin() {

		// Photo view uses an 8-pixel top margin, list view 6.
		return this.parent.isShowPhotoView() ? TOP_MARGIN : NO_PHOTO_TOP_MARGIN;
	}

	private boolean isJoined() {
		if(getData() instanceof ImChatWindowPartner){
			// Only a partner in the JOINED state counts; items without partner data are treated as
			// not joined.
			if(((ImChatWindowPartner)getData()).getJoinState() == ImChatWindowPartner.JOINED)
				return true;
			
		}
		return false;
	}

	private boolean isTyping() {
		if(getData() instanceof ImChatWindowPartner){
			// Reads the partner's typing flag directly; items without partner data never show the
			// indicator.
			return (((ImChatWindowPartner)getData()).typing);
		}
		return false;
	}

	public boolean isSelected() {
		return this.g_bIsSelected;
	}

	/**
	 * On Paint Graphics
	 * 
	 * @param gc
	 */
	void onPaint(GC gc) {

		// Even positions (0, 2, 4) use bgColor and odd ones frColor, giving alternating stripes;
		// selection overrides both.
		int itemIndex = this.parent.indexOf(this);
		int index = itemIndex % 2;
		
		if(isSelected())
			gc.setBackground(this.parent.getItemSkin().selectedBgColor);
		else
			if (index == ITEM_TYPE_A)

				gc.setBackground(this.parent.getItemSkin().bgColor);
			else
				gc.setBackground(this.parent.getItemSkin().frColor);
		
		// Filling the whole row first clears whatever was drawn there before.
		gc.fillRectangle(this.g_itemRect);

		drawPhoto(gc);
		// The status icon is drawn only for joined partners.
		if(isJoined())
			drawStatusIcon(gc);
	
		if(isTyping())
			drawTypingIndicator(gc);

		drawText(gc);

		// draw the bottom border
		gc.setForeground(this.parent.getItemSkin().bottomBorderColor);
		// The border uses the last pixel row inside the rectangle.
		gc.drawLine(this.g_itemRect.x, this.g_itemRect.y + this.g_itemRect.height - 1, this.g_itemRect.x + this.g_itemRect.width, this.g_itemRect.y + this.g_itemRect.height - 1);

		if (this.g_bIsFocusOn)
			gc.drawFocus(this.g_itemRect.x + 2, this.g_itemRect.y + 2, this.g_itemRect.width - 4, this.g_itemRect.height - 4);
	}

	void redraw() {
		// Invalidates only this row's rectangle; false means child widgets are not redrawn.
		if ((this.parent != null) && (!this.parent.isDisposed()))
			this.parent.redraw(this.g_itemRect.x, this.g_itemRect.y, this.g_itemRect.width, this.g_itemRect.height, false);
	}

	/**
	 * Sets the receiver's bounds
	 * 
	 * @param rect
	 */
	void setBounds(Rectangle rect) {
		// Stores the caller's rectangle itself, so later changes to it by the caller also move
		// this row.
		this.g_itemRect = rect;
	}

	public void setData(Object arg0) {
		super.setData(arg0);
		// Non-partner data leaves chatPartner and the listener registration unchanged.
		if (arg0 instanceof ImChatWindowPartner) {
			chatPartner = (ImChatWindowPartner)this.getData();
			chatPartner.getPerson().addPropertyChangeListener(personPropertyChangeListener);

			// Requests person data when the cache needs a lookup; the results come back as
			// property changes such as directoryInfo.
			if (PeopleCacheMgr.getInstance().lookupNeeded(chatPartner.getPerson()))
				PeopleUtil.getPeopleService().loadPersonData(new Person[]{chatPartner.getPerson()});
		}
	}

	void setFocus(boolean focus) {
		// Stores the state, then repaints so the focus ring appears or disappears.
		this.g_bIsFocusOn = focus;
		redraw();
	}

	void setSelected(boolean selected) {
		// Stores the state, then repaints with the selected background and text colours.
		this.g_bIsSelected = selected;
		redraw();
	}
}
