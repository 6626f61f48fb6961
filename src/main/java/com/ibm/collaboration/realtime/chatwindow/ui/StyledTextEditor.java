/*
 * Hosts a rich-text chat area with a tool palette above it, but builds both only after the
 * plugin's image preload job reports it is done. The constructor just registers that listener and
 * sets a FormLayout; the done callback then calls initUI, which creates and lays out the children.
 * Until then the area field is null, so getText throws NullPointerException and getStyledText
 * returns null.
 */
package com.ibm.collaboration.realtime.chatwindow.ui;

import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Editor object that extends composite and show styled text.
 * 
 * 
 */
public class StyledTextEditor extends Composite {
	/**
	 * Null until initUI runs, and also the guard that keeps the UI from being built twice.
	 */
	private StyledTextChatArea area;

	/**
	 * Constructor.
	 * 
	 * @param parent
	 * @param style
	 */
	public StyledTextEditor(Composite parent, int style) {
		super(parent, style);

		// The UI is built once image preloading has finished
		ImChatPlugin.addImagePreloadListener(new IJobChangeListener() {
			public void aboutToRun(IJobChangeEvent event) {
			}

			public void awake(IJobChangeEvent event) {
			}

			public void done(IJobChangeEvent event) {
				// A repeated done notification finds the area already set, so no duplicate area
				// and palette are created.
				if (null == area) {
					initUI();
				}
			}

			public void running(IJobChangeEvent event) {
			}

			public void scheduled(IJobChangeEvent event) {
			}

			public void sleeping(IJobChangeEvent event) {
			}
		});

		setLayout(new FormLayout());
	}

	private void initUI() {
		area = new StyledTextChatArea(this, SWT.WRAP | SWT.V_SCROLL
				| SWT.MULTI);
		ToolPallete tp = new ToolPallete(this, SWT.NONE, null, area);

		FormData toolData = new FormData();
		toolData.top = new FormAttachment(0, 0);
		toolData.left = new FormAttachment(0, 0);
		toolData.right = new FormAttachment(100, 0);
		tp.setLayoutData(toolData);

		FormData areaData = new FormData();
		// Attaching the area's top to the palette places it directly below it, and the bottom
		// attachment at 100 makes it fill the remaining height.
		areaData.top = new FormAttachment(tp, 0);
		areaData.left = new FormAttachment(0, 0);
		areaData.right = new FormAttachment(100, 0);
		areaData.bottom = new FormAttachment(100, 0);
		area.setLayoutData(areaData);

		// Lays out the newly created children; without this call they would not be sized until
		// some later layout pass.
		layout();
	}

	public String getText() {
		return area.getText();
	}

	public StyledTextChatArea getStyledText() {
		return area;
	}
}
