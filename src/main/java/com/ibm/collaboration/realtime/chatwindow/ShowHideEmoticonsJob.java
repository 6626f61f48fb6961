package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chatwindow.ui.BrowserChatTranscript;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * Hides the emoticons of a transcript, putting their keyboard text in their place, or shows them
 * again. An emoticon is an img tag with a keybrd attribute. A hidden one keeps its img tag in a
 * span that is not displayed, followed by a span with the keyboard text, so showing it again
 * needs nothing but the HTML itself.
 */
public class ShowHideEmoticonsJob extends Job {

	/**
	 * Matches one img tag, self-closing or not, with no '<' or '>' inside.
	 */
	public static final Pattern imgPattern = Pattern.compile("<img\\b[^<>]*>", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

	private static final String KEYBRD = "keybrd=\""; //$NON-NLS-1$
	private static final String HIDDEN_CLASS = "emoticonhidden"; //$NON-NLS-1$
	private static final String TEXT_CLASS = "emoticontext"; //$NON-NLS-1$

	/**
	 * A hidden emoticon: the display:none span with the img tag (group 1), then the text span. The
	 * attributes of either span may come in any order, since the HTML filter rewrites them.
	 */
	private static final Pattern hiddenPattern = Pattern.compile("<span\\b[^<>]*\\bclass=\"" + HIDDEN_CLASS //$NON-NLS-1$
			+ "\"[^<>]*>\\s*(<img\\b[^<>]*>)\\s*</span>\\s*<span\\b[^<>]*\\bclass=\"" + TEXT_CLASS //$NON-NLS-1$
			+ "\"[^<>]*>[^<>]*</span>", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

	/**
	 * The flag handed unchanged to processText: true hides the emoticons.
	 */
	private final boolean hide;

	public ShowHideEmoticonsJob(String name, boolean hide) {
		super(name);
		this.hide = hide;
	}

	/**
	 * Rewrites the transcript of every open chat window with processText and redraws it, on the
	 * UI thread, so no message is appended in between.
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		final ImChatController controller = ImChatPlugin.getDefault().getImChatController();
		if (controller == null) {
			return Status.OK_STATUS;
		}
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				String[] ids = controller.getConversationIds();
				if (ids == null) {
					return;
				}
				for (String id : ids) {
					ImChatWindowHandler handler = controller.getHandler(id);
					BrowserChatTranscript transcript = handler != null ? handler.getTranscriptArea() : null;
					if (transcript == null) {
						continue;
					}
					StringBuffer buffer = transcript.getInternalTranscriptBuffer();
					String text = processText(buffer.toString(), hide);
					if (!text.equals(buffer.toString())) {
						buffer.setLength(0);
						buffer.append(text);
						transcript.redraw();
					}
				}
			}
		});
		return Status.OK_STATUS;
	}

	/**
	 * With hide true, every emoticon img tag is replaced by its hidden form, which shows the
	 * keybrd text. With hide false, every hidden form is turned back into its img tag. Img tags
	 * without a keybrd attribute are left alone, and emoticons already in the wanted state do not
	 * change. A null text gives null.
	 */
	public static String processText(String text, boolean hide) {
		if (text == null || text.length() == 0) {
			return text;
		}

		// Show first: restoring every hidden emoticon also keeps a later hide from wrapping one
		// twice.
		StringBuilder sb = new StringBuilder(text.length());
		Matcher m = hiddenPattern.matcher(text);
		int index = 0;
		while (m.find()) {
			sb.append(text, index, m.start());
			sb.append(m.group(1));
			index = m.end();
		}
		sb.append(text, index, text.length());
		if (!hide) {
			return sb.toString();
		}

		String shown = sb.toString();
		sb = new StringBuilder(shown.length() + 128);
		m = imgPattern.matcher(shown);
		index = 0;
		while (m.find()) {
			String img = m.group();
			int start = img.indexOf(KEYBRD);
			int end = start > -1 ? img.indexOf('"', start + KEYBRD.length()) : -1;
			if (end < 0) {
				// not an emoticon
				continue;
			}
			sb.append(shown, index, m.start());
			sb.append("<span class=\"").append(HIDDEN_CLASS).append("\" style=\"display:none\">"); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append(img);
			sb.append("</span><span class=\"").append(TEXT_CLASS).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append(img, start + KEYBRD.length(), end);
			sb.append("</span>"); //$NON-NLS-1$
			index = m.end();
		}
		sb.append(shown, index, shown.length());
		return sb.toString();
	}
}
