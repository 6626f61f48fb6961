// Script of the chat transcript page. BrowserChatTranscript reads this file once and puts it into
// the head of every transcript page. Before it, the page may set disableLazyLoading or
// preloadOffsetVal; after it, for a conversation, conversationID, headerEnabled, monthNames,
// todayHeader, yesterdayHeader, newMessage, closeSrc, closeHoverSrc and closeTooltip. Those are
// only read here, never assigned, so the values set by the page stay in force.
//
// Layout: divBody holds the alert area at the top, divTranscript below it scrolls and holds the
// messages (with divLoadTranscript and divHistory at its top when they are present).

var isChat = true;
// True while the transcript is scrolled to its end; new messages then keep it at the end.
var atBottom = true;
// Scroll position kept while the user reads further up.
var lastScrollTop = 0;
// Scroll height and position of the transcript before a batch of history was prepended.
var prependBaseHeight = -1;
var prependBaseTop = 0;
// True in access mode, where the whole page scrolls instead of divTranscript.
var accessMode = false;

function getTranscriptDiv() {
	return document.getElementById("divTranscript");
}

function getTopAreaHeight() {
	var divBody = document.getElementById("divBody");
	return divBody ? divBody.offsetHeight : 0;
}

function isAtEnd(divT) {
	return divT.scrollHeight - divT.scrollTop - divT.clientHeight <= 4;
}

// Fits the transcript between the alert area and the bottom of the window and keeps it at its
// end when it was there. Called on load and whenever the browser control is resized, and when the
// page's own view is: a page loaded while its chat was hidden gets its size when it is shown.
window.addEventListener("resize", resize, false);
function resize() {
	var divT = getTranscriptDiv();
	if (!divT) {
		return;
	}
	var top = getTopAreaHeight();
	var height = window.innerHeight - top;
	if (height < 0) {
		height = 0;
	}
	document.body.style.overflow = "hidden";
	divT.style.position = "absolute";
	divT.style.left = "0px";
	divT.style.top = top + "px";
	divT.style.width = "100%";
	divT.style.height = height + "px";
	divT.style.overflow = "auto";
	attachScrollListener(divT);
	if (atBottom) {
		divT.scrollTop = divT.scrollHeight;
	}
	loadVisibleImages();
}

function attachScrollListener(divT) {
	if (divT.transcriptScrollListener) {
		return;
	}
	divT.transcriptScrollListener = true;
	divT.addEventListener("scroll", onTranscriptScroll, false);
}

function onTranscriptScroll() {
	var divT = getTranscriptDiv();
	if (!divT) {
		return;
	}
	atBottom = isAtEnd(divT);
	lastScrollTop = divT.scrollTop;
	if (atBottom) {
		hideNewMessageNotice();
	}
	loadVisibleImages();
	if (divT.scrollTop == 0 && divT.scrollHeight > divT.clientHeight) {
		requestOlderHistory();
	}
}

// Tells the host that the user scrolled to the top of a conversation, so older history can be
// fetched. The host provides conversationScroll only where it supports this.
function requestOlderHistory() {
	if (typeof conversationID == "undefined" || typeof conversationScroll != "function") {
		return;
	}
	prependBaseHeight = -1;
	try {
		conversationScroll(conversationID);
	} catch (e) {
	}
}

// Scrolls the transcript to its last message.
function gotoEnd() {
	var divT = getTranscriptDiv();
	if (divT) {
		divT.scrollTop = divT.scrollHeight;
		lastScrollTop = divT.scrollTop;
	}
	atBottom = true;
	prependBaseHeight = -1;
	hideNewMessageNotice();
}

// After messages were appended to divTranscript: follow them when the transcript was at its end,
// otherwise keep the reading position and show the new message notice.
function resizeNewChat() {
	var divT = getTranscriptDiv();
	if (!divT) {
		return;
	}
	if (atBottom) {
		gotoEnd();
	} else {
		divT.scrollTop = lastScrollTop;
		showNewMessageNotice();
	}
	followImages(divT);
	loadVisibleImages();
}

// Access mode variant: the whole page scrolls instead of divTranscript.
function resizeNewChat2() {
	gotoEndIfHiddenEndDiv2();
	loadVisibleImages();
}

// Called a little after a message with images was appended: the images may have made the
// transcript longer, so it goes to its end again when it was there.
function gotoEndIfHiddenEndDiv() {
	if (atBottom) {
		gotoEnd();
	}
}

function gotoEndIfHiddenEndDiv2() {
	accessMode = true;
	window.scrollTo(0, document.body.scrollHeight);
}

// Images still loading keep the transcript at its end when they arrive.
function followImages(divT) {
	var images = divT.getElementsByTagName("img");
	for (var i = 0; i < images.length; i++) {
		var img = images[i];
		if (!img.complete && !img.transcriptLoadListener) {
			img.transcriptLoadListener = true;
			img.addEventListener("load", gotoEndIfHiddenEndDiv, false);
		}
	}
}

// Loads images whose address waits in src_data: all of them when lazy loading is off, else those
// within preloadOffsetVal pixels of the visible part of the transcript.
function loadVisibleImages() {
	var divT = getTranscriptDiv();
	if (!divT) {
		return;
	}
	var lazy = !(typeof disableLazyLoading != "undefined" && disableLazyLoading);
	var offset = (typeof preloadOffsetVal != "undefined") ? preloadOffsetVal : 50;
	var view = divT.getBoundingClientRect();
	var images = divT.getElementsByTagName("img");
	for (var i = 0; i < images.length; i++) {
		var img = images[i];
		var data = img.getAttribute("src_data");
		if (!data || img.getAttribute("src")) {
			continue;
		}
		if (lazy) {
			var r = img.getBoundingClientRect();
			if (r.bottom < view.top - offset || r.top > view.bottom + offset) {
				continue;
			}
		}
		img.setAttribute("src", data);
	}
}

// Inserts a piece of older history above the messages (below the load-transcript link).
// isLast is true for the last piece of a batch.
function prependHistory(html, isLast) {
	var divT = getTranscriptDiv();
	if (!divT) {
		return;
	}
	if (prependBaseHeight < 0) {
		prependBaseHeight = divT.scrollHeight;
		prependBaseTop = divT.scrollTop;
	}
	var anchor = divT.firstChild;
	var loadDiv = document.getElementById("divLoadTranscript");
	if (loadDiv && loadDiv.parentNode == divT) {
		anchor = loadDiv.nextSibling;
	}
	var holder = document.createElement("div");
	holder.innerHTML = html;
	var fragment = document.createDocumentFragment();
	while (holder.firstChild) {
		fragment.appendChild(holder.firstChild);
	}
	divT.insertBefore(fragment, anchor);
	loadVisibleImages();
}

// After a batch of history was prepended while the user scrolled up: keep the messages the user
// was reading in view.
function moveScroll() {
	var divT = getTranscriptDiv();
	if (!divT) {
		return;
	}
	if (prependBaseHeight >= 0) {
		divT.scrollTop = prependBaseTop + (divT.scrollHeight - prependBaseHeight);
		lastScrollTop = divT.scrollTop;
		atBottom = isAtEnd(divT);
	}
	prependBaseHeight = -1;
}

// Puts a heading (today, yesterday or the date) above the first message of each day, in the
// styles that ask for it (headerEnabled).
function insertDateHeading() {
	if (typeof headerEnabled == "undefined" || !headerEnabled) {
		return;
	}
	var divT = getTranscriptDiv();
	if (!divT) {
		return;
	}
	var old = divT.querySelectorAll(".dateHeading");
	for (var i = 0; i < old.length; i++) {
		old[i].parentNode.removeChild(old[i]);
	}
	var items = divT.querySelectorAll("[data-time]");
	var lastDay = null;
	for (var j = 0; j < items.length; j++) {
		var time = parseInt(items[j].getAttribute("data-time"), 10);
		if (isNaN(time)) {
			continue;
		}
		var day = new Date(time);
		var key = day.getFullYear() + "-" + day.getMonth() + "-" + day.getDate();
		if (key == lastDay) {
			continue;
		}
		lastDay = key;
		var row = items[j];
		while (row.parentNode && row.parentNode != divT && row.parentNode.id != "divHistory") {
			row = row.parentNode;
		}
		var heading = document.createElement("div");
		heading.className = "dateHeading";
		heading.textContent = dayLabel(day);
		row.parentNode.insertBefore(heading, row);
	}
}

function dayLabel(day) {
	var now = new Date();
	var today = new Date(now.getFullYear(), now.getMonth(), now.getDate());
	var start = new Date(day.getFullYear(), day.getMonth(), day.getDate());
	var days = Math.round((today.getTime() - start.getTime()) / 86400000);
	if (days == 0 && typeof todayHeader != "undefined") {
		return todayHeader;
	}
	if (days == 1 && typeof yesterdayHeader != "undefined") {
		return yesterdayHeader;
	}
	var month = (typeof monthNames != "undefined") ? monthNames[day.getMonth()] : String(day.getMonth() + 1);
	var label = month + " " + day.getDate();
	if (day.getFullYear() != now.getFullYear()) {
		label += ", " + day.getFullYear();
	}
	return label;
}

// Shows the notice that a new message arrived below the visible part; a click goes there.
function showNewMessageNotice() {
	if (typeof newMessage == "undefined") {
		return;
	}
	var notice = document.getElementById("newMessageNotice");
	if (!notice) {
		notice = document.createElement("div");
		notice.id = "newMessageNotice";
		notice.className = "newMessageNotice";
		notice.textContent = newMessage;
		notice.onclick = gotoEnd;
		document.body.appendChild(notice);
	}
	notice.style.display = "block";
}

function hideNewMessageNotice() {
	var notice = document.getElementById("newMessageNotice");
	if (notice) {
		notice.style.display = "none";
	}
}

// Shows the alert area above the transcript: an optional image, a title and a description (both
// may hold markup) and, when closeable, a close button.
function showChatAlertArea(imageUrl, title, desc, closeable, isOfflineChatGraphic) {
	buildChatAlertArea(imageUrl, title, desc, closeable, isOfflineChatGraphic);
	resize();
}

// Access mode variant; width and height are the size of the browser, which the page already has.
function showChatAlertArea2(imageUrl, title, desc, closeable, isOfflineChatGraphic, width, height) {
	accessMode = true;
	buildChatAlertArea(imageUrl, title, desc, closeable, isOfflineChatGraphic);
	gotoEndIfHiddenEndDiv2();
}

function hideChatAlertArea() {
	var divBody = document.getElementById("divBody");
	if (divBody) {
		divBody.innerHTML = "";
	}
	if (accessMode) {
		gotoEndIfHiddenEndDiv2();
	} else {
		resize();
	}
}

function buildChatAlertArea(imageUrl, title, desc, closeable, isOfflineChatGraphic) {
	var divBody = document.getElementById("divBody");
	if (!divBody) {
		return;
	}
	divBody.innerHTML = "";
	var alertDiv = document.createElement("div");
	alertDiv.id = "chatAlert";
	alertDiv.className = isOfflineChatGraphic ? "chatAlert offlineChatAlert" : "chatAlert";
	if (imageUrl) {
		var img = document.createElement("img");
		img.className = "chatAlertImage";
		img.setAttribute("src", imageUrl);
		alertDiv.appendChild(img);
	}
	var text = document.createElement("div");
	text.className = "chatAlertText";
	if (title) {
		var titleDiv = document.createElement("div");
		titleDiv.className = "chatAlertTitle";
		titleDiv.innerHTML = title;
		text.appendChild(titleDiv);
	}
	if (desc) {
		var descDiv = document.createElement("div");
		descDiv.className = "chatAlertDesc";
		descDiv.innerHTML = desc;
		text.appendChild(descDiv);
	}
	alertDiv.appendChild(text);
	if (closeable) {
		var close;
		if (typeof closeSrc != "undefined" && closeSrc) {
			close = document.createElement("img");
			close.setAttribute("src", closeSrc);
			if (typeof closeHoverSrc != "undefined" && closeHoverSrc) {
				close.onmouseover = function() { close.setAttribute("src", closeHoverSrc); };
				close.onmouseout = function() { close.setAttribute("src", closeSrc); };
			}
		} else {
			close = document.createElement("span");
			close.innerHTML = "&#215;";
		}
		close.className = "chatAlertClose";
		if (typeof closeTooltip != "undefined") {
			close.setAttribute("title", closeTooltip);
		}
		close.onclick = hideChatAlertArea;
		alertDiv.appendChild(close);
	}
	divBody.appendChild(alertDiv);
}
