package com.ibm.collaboration.realtime.chatwindow;

import org.eclipse.core.runtime.jobs.Job;

public class ShowHideEmoticonsJob extends Job {
}
