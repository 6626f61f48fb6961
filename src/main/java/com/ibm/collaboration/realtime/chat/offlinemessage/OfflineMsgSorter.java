/*
 * Orders offline message rows for a TableViewer, either by received time or by lower-cased sender
 * name, in the direction set. Defaults are date, DOWN. Pairs that are not both OfflineMsgData, or
 * an unknown column, fall back to ViewerSorter's own comparison.
 */
package com.ibm.collaboration.realtime.chat.offlinemessage;

import com.ibm.collaboration.realtime.util.OSUtils;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;

public class OfflineMsgSorter extends ViewerSorter
{
  public static final int SORT_BY_PERSON = 1;
  public static final int SORT_BY_DATE = 2; 

  private int sortByColumn = SORT_BY_DATE;
  private int sortDirection = SWT.DOWN;
	
  public int compare(Viewer viewer, Object e1, Object e2)
  {
    if ((e1 instanceof OfflineMsgData) && (e2 instanceof OfflineMsgData))
    {
      OfflineMsgData msg1 = (OfflineMsgData)e1;
      OfflineMsgData msg2 = (OfflineMsgData)e2;
      if (sortByColumn == SORT_BY_DATE)
      {
        // Under DOWN an earlier message returns 1 and sorts after. For example, msg1 at 9:00 and
        // msg2 at 10:00 give 1, putting newest first, while UP puts oldest first.
        if (msg1.getReceivedTime().before(msg2.getReceivedTime()))
          return (sortDirection == SWT.DOWN) ? 1 : -1;
        if (msg1.getReceivedTime().after(msg2.getReceivedTime()))
            return (sortDirection == SWT.UP) ? 1 : -1;
        return 0;        
      }
      else if (sortByColumn == SORT_BY_PERSON)
      {
        // Lower-cased names are compared with the OSUtils collator. UP is ascending, and any other
        // direction swaps the arguments to sort descending.
        String p1 = msg1.getSender().getDisplayName().toLowerCase();
        String p2 = msg2.getSender().getDisplayName().toLowerCase();      
        if (sortDirection == SWT.UP)
          return OSUtils.getCollator().compare(p1, p2);
        else
          return OSUtils.getCollator().compare(p2, p1);        
      }
    }
    
    return super.compare(viewer, e1, e2);
  }  
	
  public void setSortByColumn(int sortByColumn)
  {
	  this.sortByColumn = sortByColumn;
  }
  
  public void setSortDirection(int sortDirection)
  {
	  this.sortDirection = sortDirection;
  }
}
