/*
 * Builds small tinted icons: a cached image is drawn onto an 18x21 canvas, a bar filled with the
 * current foreground color is added near the bottom, and the gray background becomes transparent.
 * The getters build each image descriptor on first call and reuse it after that. setForeground
 * rebuilds the images when the color changes. Images that get replaced wait in toDispose until
 * disposeOfOldImage or dispose releases them. Call setHoverImageFile before asking for the hover
 * descriptor.
 */
package com.ibm.collaboration.realtime.chatwindow.ui;

import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.ui.util.ColorCache;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;

public class ForegroundColorIcon
{
    /**
     * Holds images that are waiting to be released; disposeOfOldImage casts each entry to
     * Resource.
     */
    private final List toDispose = new ArrayList();
    /**
     * The image made by the latest setForeground call; it moves to toDispose when it is replaced
     * or on dispose.
     */
    private Image newImage;
    private ImageDescriptor imageDesc;

    private Image newHoverImage;
    private ImageDescriptor hoverImageDesc;

    private final Display display;
    private Color foregroundColor;

    private final String imageFile;
    private String hoverImageFile;

    /**
     * The canvas is ICON_SIZE wide and ICON_HEIGHT tall; top starts at MARGIN (2) and left at 0
     * unless a constructor sets them.
     */
    static private int MARGIN = 2;
    static private int ICON_SIZE = 18;
    static private int ICON_HEIGHT = 21;
    private int top = MARGIN;
    private int left = 0;

    /**
     * left and top give the offset at which the source image is drawn inside the canvas; the bar
     * color starts as the system list foreground.
     */
    public ForegroundColorIcon(Display display, String imageFile, int left, int top)
    {
        this.display = display;
        this.imageFile = imageFile;
        this.top = top;
        this.left = left;
        foregroundColor = display.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
    }

    /**
     * left stays 0, so the source image sits flush with the canvas's left edge.
     */
    public ForegroundColorIcon(Display display, String imageFile, int top)
    {
        this.display = display;
        this.imageFile = imageFile;
        this.top = top;
        foregroundColor = display.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
    }
 
    /**
     * Uses the default offset: left 0, top 2.
     */
    public ForegroundColorIcon(Display display, String imageFile)
    {
        this.display = display;
        this.imageFile = imageFile;
        foregroundColor = display.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
    }

    public void setHoverImageFile(String imageFile)
    {
        hoverImageFile = imageFile;
    }

    public ImageDescriptor getImageDescriptor()
    {
        // Built only once; later calls return this descriptor, or the one that setForeground put
        // in its place.
        if(imageDesc==null)
        {       
            Image image = createImage(imageFile, display);
            toDispose.add(image);
            imageDesc = ImageDescriptor.createFromImage(image, display);
        }
        return imageDesc;
    }

    public ImageDescriptor getHoverImageDescriptor()
    {
        if(hoverImageDesc==null)
        {
            // Relies on hoverImageFile having been set first through setHoverImageFile.
            Image image = createImage(hoverImageFile, display);
            toDispose.add(image);
            hoverImageDesc = ImageDescriptor.createFromImage(image, display);
        }
        return hoverImageDesc;
    }

    /**
     * Returns false only when a non-null color equals the current one. A null color resets to the
     * system list foreground and always rebuilds. The hover image is rebuilt only when a hover
     * file is set, and callers must fetch the descriptors again afterwards.
     */
    public boolean setForeground(Color newForeground)
    {
        if (newForeground != null && newForeground.equals(foregroundColor))
            return false;

        this.foregroundColor = newForeground != null ? newForeground : display.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
        // The previous image is queued here rather than disposed, and is released at the next
        // disposeOfOldImage.
        if(newImage!=null)
            toDispose.add(newImage);
        newImage = createImage(imageFile, display);
        imageDesc= ImageDescriptor.createFromImage(newImage, display);
        
        if(hoverImageFile!=null)
        {
            if(newHoverImage!=null)
                toDispose.add(newHoverImage);
            newHoverImage = createImage(hoverImageFile, display);
            hoverImageDesc= ImageDescriptor.createFromImage(newHoverImage, display);
        }
        return true;
    }

    public void disposeOfOldImage()
    {
        // Entries that are already disposed are skipped and the list is emptied, so calling this
        // again does nothing.
        for(Object o: toDispose)
        {
            Resource r=(Resource)o;
            if(!r.isDisposed()) r.dispose();
        }
        toDispose.clear();
    }

    public void dispose()
    {
        // Queues the current images so that the final sweep releases them along with the earlier
        // ones.
        if(newImage!=null)
            toDispose.add(newImage);
        
        if(newHoverImage!=null)
            toDispose.add(newHoverImage);

        disposeOfOldImage();
    }

    public Image createImage(String imageFile, Display display)
    {
        Image icon = ImChatPlugin.getCachedImage(imageFile);
        
        Image newIcon = new Image(display,ICON_SIZE,ICON_HEIGHT);
        GC gc = new GC(newIcon);
        
        // RGB(200,200,200) is the key color; the alpha pass below makes it transparent.
        RGB rgb = new RGB(200, 200, 200);
        Color background = new Color(display, rgb);
        gc.setBackground(background);
        gc.fillRectangle(0, 0, ICON_SIZE, ICON_HEIGHT);
        // The source image lands at (left, top), for example at (0, 2) with the two-argument
        // constructor.
        gc.drawImage(icon, left, top);
        gc.setBackground(foregroundColor);
        gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
        // Both branches draw a 15x3 bar at x=1, filled with the foreground color and outlined in
        // dark gray: at y=15 (21-6) in the OneUI theme, otherwise at y=17 (21-4).
        if(ColorCache.isOneUITheme()) {
        	gc.fillRectangle(1,ICON_HEIGHT-6,ICON_SIZE-3,3);
        	gc.drawRectangle(1,ICON_HEIGHT-6,ICON_SIZE-3,3);
        } else {
        	gc.fillRectangle(1,ICON_HEIGHT-4,ICON_SIZE-3,3);
        	gc.drawRectangle(1,ICON_HEIGHT-4,ICON_SIZE-3,3);
        }
        // The cached image is handed back to the plugin as soon as drawing with it has finished.
        ImChatPlugin.returnCachedImage(imageFile);  
        gc.dispose();

        ImageData imageData = newIcon.getImageData();
        imageData.type = SWT.IMAGE_GIF;
        
        // Set the alpha for the image: the background key color becomes transparent
        for (int x = 0; x < ICON_SIZE; x++)
        {
            for (int y = 0; y < ICON_HEIGHT; y++)
            {
                // Any pixel in exactly the key color gets alpha 0, and every other pixel gets 255,
                // so a foreground color of (200,200,200) would vanish too.
                int pixel = imageData.getPixel(x, y);
                RGB rgb1 = imageData.palette.getRGB(pixel);
                if (rgb1.red == 200 && rgb1.green == 200 && rgb1.blue == 200)
                {
                     imageData.setAlpha(x, y, 0);
                }
                else
                {
                    imageData.setAlpha(x, y, 255);
                }
            }
        }
        
        // The temporary canvas and background color are disposed; the caller owns the returned
        // image.
        Image alphaImage = new Image(display,imageData);
        background.dispose();
        newIcon.dispose();
        return alphaImage;
    }
}
