/*
 * Draws a custom push button on a Canvas and turns mouse, keyboard and traversal input into
 * selection callbacks. The constructor loads corner and background images unless the display is in
 * high contrast, routes paint, dispose, focus, traverse, key and mouse-up events through one
 * listener, and builds the clickable Region. Mouse up inside the region, space while focused, and
 * Return traversal all lead to doSelection, which notifies SWT.Selection listeners and then the
 * supplied SelectionListener. setEnabled swaps in the "off" images and rebuilds the region so
 * painting, sizing and hit-testing stay in step.
 */
package com.ibm.collaboration.realtime.chatwindow.ui;

import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.ui.util.ImageCache;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class SendButton  extends Canvas {
	
	private Image corner;
	private Image background;
	private final String sendText;
	private boolean isFocus = false;
	private final SelectionListener listener;
    private Region clickable = null;
    private static final int MARGIN = 11;
    private static String sendCorner = null; 
    private static String sendCornerOff = null;
    /**
     * Picks the corner image by default window orientation, so the corner graphic used in
     * right-to-left layouts differs from the one used otherwise.
     */
    static
    {
	    	if ( Window.getDefaultOrientation()== SWT.RIGHT_TO_LEFT )
	    	{
	    		sendCorner = ImageCache.getPathOfImage( ImageCache.SEND_BUTTON_CORNER_LEFT_IMG );
	    		sendCornerOff = ImageCache.getPathOfImage( ImageCache.SEND_BUTTON_CORNER_OFF_LEFT_IMG );	
	    	}
	    	else
	    	{
	    		sendCorner = ImageCache.getPathOfImage( ImageCache.SEND_BUTTON_CORNER_RIGHT_IMG );
	    		sendCornerOff = ImageCache.getPathOfImage( ImageCache.SEND_BUTTON_CORNER_OFF_RIGHT_IMG );
	    	}	    	
    }
    
    private static final String sendBg = ImageCache.getPathOfImage( ImageCache.SEND_BUTTON_BG_IMG );
    private static final String sendBgOff = ImageCache.getPathOfImage( ImageCache.SEND_BUTTON_BG_OFF_IMG );
    
	public SendButton( Composite parent, int style, String sendText, SelectionListener listener )
	{
		super(parent,style);
		// In high contrast, corner and background stay null, and painting and sizing fall back to
		// a plain outlined rectangle sized from the text.
		if ( !Display.getDefault().getHighContrast() )
		{
			corner = ImChatPlugin.findImage( sendCorner );		
			background = ImChatPlugin.findImage( sendBg );		
		}
		Listener  l = new Listener(){
			public void handleEvent(Event event) {
				switch ( event.type )
				{
					case SWT.Dispose:
						// Only the region is created by this class, so it is disposed here; the
						// images are just dropped.
						corner = null;
						background = null;
						if ( clickable != null && !clickable.isDisposed() )
						{
							clickable.dispose();
							clickable = null;
						}
						break;
					case SWT.MouseUp:
						// Hit-testing uses the polygon region rather than the whole client area,
						// so a click in the triangle that the polygon cuts away is ignored.
						if ( isEnabled() &&  clickable != null && clickable.contains(event.x, event.y))
							doSelection(event);
						break;
					case SWT.Paint:
						onPaint( event.gc );
						break;
					case SWT.FocusIn:
						isFocus = true;
						redraw();
						break;
					case SWT.FocusOut:
						isFocus = false;
						redraw();
						break;
					case SWT.Traverse:
						onTraverse(event);
						break;
					case SWT.KeyDown:
						if ( isFocus && isEnabled() && event.character == ' ')
							doSelection(event);
						break;
				}
			}
		};
		int[] types = new int[]{ SWT.Paint, SWT.Dispose, SWT.FocusIn, SWT.FocusOut, SWT.Traverse,  SWT.KeyDown, SWT.MouseUp };
		for ( int k = 0; k < types.length; k++ )
			addListener(types[k], l );
		
		setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_HAND));
		
		getAccessible().addAccessibleControlListener(
				new AccessibleControlAdapter(){
					public void getValue(AccessibleControlEvent e) {
						e.result = sendText;
					}
					public void getRole(AccessibleControlEvent e) {
						e.detail = ACC.ROLE_PUSHBUTTON;
					}
					public void getDefaultAction(AccessibleControlEvent e) {
			            e.result = "Press";
					}
				});
		getAccessible().addAccessibleListener(
				new AccessibleAdapter() 
				{
					@Override
					public void getName(AccessibleEvent e) {
						e.result = sendText;
					}
				});
		this.sendText = sendText;
		// Must follow the sendText assignment, because resetRegion calls computeSize, which
		// measures sendText; outside high contrast it also reads corner's width.
		resetRegion();
		setToolTipText( this.sendText );
		this.listener = listener;
	}
	
	private void onPaint( GC gc)
	{
		Rectangle client = getClientArea();
		if ( isEnabled() )
		{
			gc.setBackground( getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND) );
		}
		else
			gc.setBackground( getParent().getBackground() );
		gc.fillRectangle( client );	
		// Text x-offset; it stays 11 when there is no corner image, otherwise it becomes the
		// corner's width.
		int devide = 11;
		if ( corner != null)
		{
			devide = corner.getBounds().width;
			gc.drawImage( corner, client.x, client.y );
			Rectangle bounds = background.getBounds();
			// Stretches the whole background image across the width left after the corner.
			gc.drawImage( background, 0, 0, bounds.width, bounds.height, client.x + devide, client.y, client.width - devide, client.height );
		}
		// A bold variant of the current font is created on each paint and disposed at the end.
		FontData data = gc.getFont().getFontData()[0];
		data.setStyle( SWT.BOLD );
		Font font = new Font ( getDisplay(), data );
		gc.setFont( font );
		Point point =  gc.textExtent(sendText);
		gc.setForeground( getDisplay().getSystemColor(getDisplay().getHighContrast() ? SWT.COLOR_LIST_FOREGROUND : SWT.COLOR_LIST_BACKGROUND ));
		// High contrast centres the text in the client height; otherwise it centres in an 18-pixel
		// band, e.g. y 0 and text height 14 gives (18 - 14) / 2 = 2.
		gc.drawText(sendText, client.x + devide, getDisplay().getHighContrast() ? (client.y+ client.height- point.y)/2 : (client.y+18 - point.y)/2, true);
		// Top offset of the focus rectangle: 2 normally, MARGIN in high contrast.
		int adjust =2;
		if(Display.getDefault().getHighContrast())
		{
			gc.drawRectangle(client.x,client.y,client.width-1,client.height-1);
			adjust=MARGIN;
		}
		 
		if ( isFocus )
		{
			gc.setForeground(getDisplay().getSystemColor( SWT.COLOR_WIDGET_FOREGROUND ));
			gc.drawFocus(client.x + devide - 2, client.y + adjust, point.x+4, point.y+2);
		}
		font.dispose();
	}
	
	public void setEnabled ( boolean enable )
	{
		super.setEnabled( enable );
		if ( !Display.getDefault().getHighContrast() )
		{
			// Reads isEnabled() after the super call, so the images match the state actually
			// applied; the region is rebuilt because the new corner may differ in size.
			corner = ImChatPlugin.findImage( isEnabled() ? sendCorner : sendCornerOff  );	
			background = ImChatPlugin.findImage( isEnabled() ? sendBg : sendBgOff   );
			resetRegion();
		}
		redraw();
	}
	
	public String getText()
	{
		return sendText;
	}
	
	public Point computeSize(int wHint, int hHint, boolean changed) {

		// Measures only when both hints are SWT.DEFAULT; otherwise the hints are returned
		// unchanged. With a corner 20 wide and text 30 wide the width is 20 + 11 + 30 = 61 and the
		// height is the corner's height.
		if (wHint == SWT.DEFAULT && hHint == SWT.DEFAULT) {
			Point size = new Point(0, 0);
			GC gc = new GC( this );
			FontData data = gc.getFont().getFontData()[0];
			data.setStyle( SWT.BOLD );
			Font font = new Font ( getDisplay(), data );
			gc.setFont( font );
			Point point =  gc.textExtent(sendText);
			font.dispose();
			gc.dispose();
	
			if ( corner != null )
			{
				Rectangle rect = corner.getBounds();
				size.x = (rect.width + MARGIN + point.x );
				size.y = rect.height;
			}else 
			{
				// Without images, 22 pixels of padding are added to each text dimension.
				size.x = point.x + 22;
				size.y = point.y + 22;
			}
			return size;
		}
		return new Point(wHint, hHint);
	}
	public Point computeSize(int wHint, int hHint) {
		return computeSize(wHint, hHint, true);
	}
	
	private void onTraverse(Event event) {
		switch (event.detail) {
			// These traversals keep their default behaviour; Return instead activates the button
			// when enabled.
			case SWT.TRAVERSE_ESCAPE:
			case SWT.TRAVERSE_PAGE_NEXT:
			case SWT.TRAVERSE_PAGE_PREVIOUS:
			case SWT.TRAVERSE_TAB_NEXT:
			case SWT.TRAVERSE_TAB_PREVIOUS:
				event.doit = true;
				break;
			case SWT.TRAVERSE_RETURN:
				if ( isEnabled() )
					doSelection(event);
				break;
		}
	}

	private void doSelection(Event event) {
		// Fires registered SWT.Selection listeners first, then calls the listener given to the
		// constructor.
		notifyListeners(SWT.Selection, event);		
		listener.widgetSelected( new SelectionEvent( event )  );
	}
    
    private void resetRegion()
    {
		// The old region is disposed before being replaced, since each Region holds a native
		// handle.
		if ( clickable != null && !clickable.isDisposed() )
			clickable.dispose();
		clickable = new Region(getDisplay());
		// Passing -1, SWT.DEFAULT, makes computeSize measure the text and images.
		Point size = computeSize(-1, -1);
		Rectangle clip = new Rectangle(0, 0, size.x, size.y );
		if(Display.getDefault().getHighContrast())
		{
			clickable.add(clip);
		}
		else
		{
		int devide = corner.getBounds().width ;
		// Four-point polygon with a slanted left edge: for size 61 by 24 and corner width 20 the
		// points are (1,1), (62,1), (62,23), (18,23).
		clickable.add( new int[]{ clip.x + 1, clip.y + 1, 
			 clip.x + clip.width + 1, clip.y + 1,
			 clip.x + clip.width + 1, clip.y + clip.height - 1,
			 clip.x + devide - 2, clip.y + clip.height - 1 });
		}
    }

}
