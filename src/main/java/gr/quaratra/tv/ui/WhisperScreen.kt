/*
 * Builds the TV screens for Whisper: the conversation with the studio, the signed-out contact
 * page, the toast for a new studio reply and the song-request dialog. Messages come from the
 * WhisperStore flow into a reversed list. Text typed into MessageField is sent through
 * WhisperStore.send, and song requests go through OffApi.requestSong, each in a coroutine tied to
 * the composition. Draft, sending flag, error and dialog status live in remembered state. While
 * WhisperScreen is composed, a loop reloads the messages and marks them read every 30 seconds.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import gr.quaratra.tv.data.OffApi
import gr.quaratra.tv.data.WhisperMessage
import gr.quaratra.tv.data.WhisperStore
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every edit is cut to this many characters with take, so pasting longer text keeps only the first
 * 500.
 */
private const val MAX_LENGTH = 500
private const val STUDIO_EMAIL = "studio@radio.example"
private val StudioBubble = Color.White
/**
 * A red fill for the listener's own lines; Bubble pairs it with white ink, and the studio's white
 * fill with near-black ink.
 */
private val ListenerBubble = Color(0xFFE5484D)

/**
 * The Whisper conversation: listener lines on the right, studio lines on the
 * left, newest at the bottom, with the composer below.
 */
@Composable
fun WhisperScreen() {
    // A null value means nothing has loaded yet and shows "Loading…", while an empty list shows
    // the hint text instead.
    val messages = WhisperStore.messages.collectAsState()
    val draft = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Both the keyboard's Send action and the Send button call this, and the sending check stops a
    // second request while one is in flight. The text is trimmed first, so input made only of
    // spaces is never sent.
    val send: () -> Unit = {
        val text = draft.value.trim()
        if (text.isNotEmpty() && !sending.value) {
            sending.value = true
            error.value = null
            scope.launch {
                try {
                    WhisperStore.send(text)
                    // The draft is cleared only after a successful send, so text that failed to
                    // send stays in the field for a retry.
                    draft.value = ""
                } catch (ex: Exception) {
                    // Cancellation is rethrown so that leaving the screen ends the coroutine
                    // rather than showing the cancellation as a send error.
                    if (ex is CancellationException) throw ex
                    error.value = ex.message ?: "Not sent. Try again."
                } finally {
                    // The flag is reset on success, failure and cancellation alike, which
                    // re-enables the Send button.
                    sending.value = false
                }
            }
        }
    }

    // Poll every 30 seconds while the screen is open.
    LaunchedEffect(Unit) {
        // The loop runs until the screen leaves composition, which cancels it at delay. Loading
        // comes before markRead so the messages just fetched are the ones counted as read.
        while (true) {
            WhisperStore.load()
            WhisperStore.markRead()
            delay(30_000)
        }
    }

    // Jump back to the newest message whenever a new one arrives.
    val shown = messages.value
    // Keying the effect on the newest id means it reruns only when the last message changes, plus
    // once on first composition while the list is still null.
    val newestId = shown?.lastOrNull()?.songReqID
    // Item 0 is the newest message because the list is reversed and laid out bottom-up, so this
    // scrolls to the bottom next to the composer.
    LaunchedEffect(newestId) { listState.scrollToItem(0) }

    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // Focus the message field shortly after opening.
        delay(150)
        // requestFocus throws if the requester is not yet attached to a composed node, and
        // runCatching swallows that so a missed focus does no harm.
        runCatching { focus.requestFocus() }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Caps("Whisper", style = OffType.title)
            Text(
                "Write to the studio · they answer here",
                style = OffType.label,
                color = OffMuted,
                modifier = Modifier.padding(bottom = 6.dp),
            )
        }

        // The scroller fills everything between the title and the composer.
        Box(
            Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            when {
                // The null case is checked first, so later branches can treat shown as a non-null
                // list.
                shown == null -> Text(
                    "Loading…",
                    style = OffType.heading,
                    color = OffMuted,
                    modifier = Modifier.align(Alignment.Center),
                )

                shown.isEmpty() -> Text(
                    "No messages yet.\n" +
                        "Say hello, ask for a song: the studio answers here and in the Offradio app.",
                    style = OffType.heading,
                    color = OffMuted,
                    modifier = Modifier.align(Alignment.Center),
                )

                else -> {
                    // Newest first, laid out bottom-up: the latest message is
                    // item 0 and sits at the bottom next to the composer.
                    val newestFirst = shown.asReversed()
                    // asReversed gives a reversed view of the list without building a new one, so
                    // each new emission just re-wraps the current list.
                    LazyColumn(
                        state = listState,
                        reverseLayout = true,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 6.dp),
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // Lazy list keys must be unique, so each message's songReqID has to differ
                        // from the others; the key also keeps a bubble's state with its message
                        // when new items arrive.
                        items(newestFirst, key = { it.songReqID }) { message ->
                            Bubble(message)
                        }
                    }
                }
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The screen's focus requester rides on the caller modifier, so the opening focus
            // request lands on this field in both its static and editing forms.
            MessageField(
                text = draft.value,
                onValueChange = { draft.value = it.take(MAX_LENGTH) },
                onSend = send,
                modifier = Modifier.weight(1f).focusRequester(focus),
            )
            // Enabled uses isNotBlank, which matches send's trim check, so the button is off
            // exactly when a press would do nothing.
            OffButton(
                if (sending.value) "Sending…" else "Send",
                send,
                selected = true,
                enabled = draft.value.isNotBlank() && !sending.value,
            )
        }

        // The error stays on screen until the next send attempt clears it.
        error.value?.let {
            Text(it, style = OffType.label, color = OffRed)
        }
    }
}

/**
 * Each bubble is focusable so the D-pad can step through the history; it sits left for studio
 * lines and right for listener lines, capped at 620 dp wide.
 */
@Composable
private fun Bubble(message: WhisperMessage) {
    // Tracks focus to draw the ring around the bubble.
    val focused = remember { mutableStateOf(false) }
    val fromStudio = message.fromStudio
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = if (fromStudio) Alignment.CenterStart else Alignment.CenterEnd,
    ) {
        // Padding comes last in the chain, so the text is inset while the ring and fill cover the
        // whole bubble; both use the same shape so they line up.
        Column(
            modifier = Modifier
                .widthIn(max = 620.dp)
                .onFocusChanged { focused.value = it.isFocused }
                .focusable()
                .border(
                    2.dp,
                    if (focused.value) Color.White else Color.Transparent,
                    // Follow the bubble's own corners so the ring hugs it.
                    bubbleShape(fromStudio),
                )
                .background(if (fromStudio) StudioBubble else ListenerBubble, bubbleShape(fromStudio))
                .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Dark ink on the white studio bubble and white ink on the red listener bubble; the
            // timestamp reuses this colour at 65% alpha.
            val inkColor = if (fromStudio) Color(0xFF111111) else Color.White
            if (fromStudio) {
                // Only studio lines carry the station label; listener lines show just the text and
                // time.
                Caps("Offradio", style = OffType.eyebrow)
            }
            Text(
                message.text,
                style = OffType.body.copy(fontFamily = null),
                color = inkColor,
            )
            Text(
                whisperTime(message.dateIn),
                style = OffType.label,
                color = inkColor.copy(alpha = 0.65f),
            )
        }
    }
}

// A speech bubble squares off the corner closest to whoever is talking.
private fun bubbleShape(fromStudio: Boolean) = if (fromStudio) {
    // The shape arguments are top-start, top-end, bottom-end and bottom-start, so the studio
    // bubble squares its bottom-left corner on the studio's side.
    RoundedCornerShape(16.dp, 16.dp, 16.dp, 3.dp)
} else {
    // Listener bubbles square the bottom-right corner instead, the side they are aligned to.
    RoundedCornerShape(16.dp, 16.dp, 3.dp, 16.dp)
}

// "Today HH:mm", "Yesterday HH:mm", or the date (with the year when not this year) and the time.
private fun whisperTime(dateIn: String?): String {
    // A missing or unparseable date returns an empty string, so the bubble shows a blank time line
    // instead of failing.
    val moment = OffApi.parseApiDate(dateIn) ?: return ""
    // Today is taken in the parsed moment's own zone, so the day comparisons below use the same
    // clock as the message; a message sent at 23:30 on the previous day reads "Yesterday 23:30".
    val now = LocalDate.now(moment.zone)
    val time = moment.format(DateTimeFormatter.ofPattern("HH:mm"))
    return when (val day = moment.toLocalDate()) {
        now -> "Today $time"
        now.minusDays(1) -> "Yesterday $time"
        else -> {
            // Older messages show day and month, and add the year only when it differs from the
            // current year.
            val pattern = if (moment.year == now.year) "dd.MM" else "dd.MM.yyyy"
            "${moment.format(DateTimeFormatter.ofPattern(pattern))} $time"
        }
    }
}

/**
 * Shows the draft as a line of text; clicking it opens a text editor, and
 * sending from the keyboard or leaving the editor closes it again.
 */
@Composable
private fun MessageField(
    text: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    modifier: Modifier,
) {
    // editing switches between a plain text tile and a live BasicTextField; focused is kept
    // separately so the tile stays highlighted while the D-pad rests on it.
    val editing = remember { mutableStateOf(false) }
    val focused = remember { mutableStateOf(false) }
    val requester = remember { FocusRequester() }
    val style = OffType.heading.copy(fontFamily = null)
    // The tile is lighter and gets the red border whenever it is focused or open for editing.
    val tileColor = if (focused.value || editing.value) Color(0xFF555555) else Color(0xFF3A3A3A)
    val shape = RoundedCornerShape(4.dp)

    val body = Modifier
        .fillMaxWidth()
        .background(tileColor, shape)
        .border(2.dp, if (focused.value || editing.value) OffRed else Color.Transparent, shape)
        .padding(horizontal = 16.dp, vertical = 12.dp)

    // The text field exists only while editing; each time this branch enters composition, the
    // effect below moves focus into it.
    if (editing.value) {
        BasicTextField(
            value = text,
            onValueChange = onValueChange,
            textStyle = style,
            singleLine = true,
            cursorBrush = SolidColor(OffRed),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Send,
            ),
            keyboardActions = KeyboardActions(onSend = {
                editing.value = false
                onSend()
            }),
            modifier = modifier
                .focusRequester(requester)
                // Leaving the field closes the editor.
                .onFocusChanged {
                    // The editor closes only when focus changes from focused to unfocused, as
                    // recorded in focused. A callback that reports unfocused while focused is
                    // already false leaves it open, and the new state is recorded afterwards.
                    if (!it.isFocused && focused.value) {
                        editing.value = false
                    }
                    focused.value = it.isFocused
                },
        ) { inner ->
            Box(body, contentAlignment = Alignment.TopStart) {
                // inner draws the editable text and cursor; wrapping it in body gives the editor
                // the same tile look as the static view.
                inner()
            }
        }
        // Keyed on Unit, so it runs once per opening of the editor rather than on every keystroke.
        LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    } else {
        // The lambda is remembered so clickable receives the same instance across recompositions.
        val openEditor = remember { { editing.value = true } }
        // The caller's modifier (weight and focus requester) comes first, then focus tracking,
        // then clickable, which lets the remote's select key open the editor.
        Box(
            modifier.onFocusChanged { focused.value = it.isFocused }.clickable(onClick = openEditor).then(body),
            contentAlignment = Alignment.TopStart,
        ) {
            // Shows a muted placeholder when the draft is empty; longer drafts are kept to one
            // line.
            Text(
                text.ifEmpty { "Write a message…" },
                style = style,
                color = if (text.isEmpty()) OffMuted else Color.White,
                maxLines = 1,
            )
        }
    }
}

/**
 * Shown when signed out: explains Whisper and offers to sign in.
 */
@Composable
fun WhisperContactScreen(onSignIn: () -> Unit) {
    // On entry, the effect below puts focus on the Sign in button so one press of select starts
    // sign-in.
    val signIn = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // Start with the cursor on the sign-in button.
        runCatching { signIn.requestFocus() }
    }
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The two panels share the row equally: the explanation and sign-in on the left, the
        // studio address on the right.
        Panel(Modifier.weight(1f).fillMaxSize(), padding = 28.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Eyebrow("Contact the studio")
                Caps("Whisper", style = OffType.display)
                Text(
                    "With Offradio Premium you can write to the studio from your TV, " +
                        "and they answer right here.",
                    style = OffType.heading,
                    color = Color.White.copy(alpha = 0.9f),
                )
                Text(
                    "Already Premium in the Offradio app? Sign in with the same account.",
                    style = OffType.body,
                    color = OffMuted,
                )
                OffButton(
                    "Sign in",
                    onSignIn,
                    modifier = Modifier.padding(top = 8.dp).focusRequester(signIn),
                    selected = true,
                )
            }
        }
        Panel(Modifier.weight(1f).fillMaxSize(), padding = 28.dp) {
            Box(
                Modifier.fillMaxSize().background(Color.White, RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The icon has no content description, since the address text beside it
                    // carries the meaning.
                    Icon(OffIcons.Mail, null, Modifier.size(64.dp), tint = Color(0xFF1A1A1A))
                    Text(STUDIO_EMAIL, style = OffType.heading, color = Color(0xFF1A1A1A))
                    Text("Write to us from the Offradio app instead.", style = OffType.label, color = OffMuted)
                }
            }
        }
    }
}

/**
 * Notice for a new studio reply; it dismisses itself after 15 seconds.
 */
@Composable
fun WhisperReplyToast(reply: WhisperMessage, modifier: Modifier = Modifier) {
    // The timer is keyed on the reply's id, so a different reply restarts the 15 seconds. If the
    // toast leaves composition first, the timer is cancelled and dismissReply is not called.
    LaunchedEffect(reply.songReqID) {
        delay(15_000)
        WhisperStore.dismissReply()
    }
    Row(
        modifier = modifier
            .width(460.dp)
            .background(Color.White, RoundedCornerShape(8.dp))
            .padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(40.dp).background(OffRed, CircleShape), contentAlignment = Alignment.Center) {
            Icon(OffIcons.Chat, null, Modifier.size(22.dp), tint = Color.White)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Caps("Offradio replied", style = OffType.eyebrow)
            // Long replies are cut at two lines; the full text is read in Whisper.
            Text(
                reply.text,
                style = OffType.body.copy(fontFamily = null),
                color = Color(0xFF111111),
                maxLines = 2,
            )
            Text("Open Whisper in the menu to answer", style = OffType.label, color = Color(0xFF666666))
        }
    }
}

/**
 * Dialog for asking the studio to play a song.
 */
@Composable
fun RequestSongDialog(artist: String, title: String, onDismiss: () -> Unit, onFind: (() -> Unit)? = null) {
    // Blank parts are dropped before joining, so artist "A" and title "B" give "A – B", a blank
    // title gives just "A", and both blank give an empty string.
    val song = listOf(artist, title).filter(String::isNotBlank).joinToString(" – ")
    // A null status shows the request form; any text switches the dialog to the result view and
    // starts the auto-close timer.
    val status = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val sendFocus = remember { FocusRequester() }

    Dialog(onDismissRequest = onDismiss) {
        Panel(Modifier.width(620.dp).ignoresOpeningRelease(), padding = 32.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Eyebrow("Request a song")
                Text(song, style = OffType.title)
                Gap(2.dp)
                when (val msg = status.value) {
                    null -> {
                        Text(
                            "Ask the studio to put it on air.",
                            style = OffType.heading,
                            color = Color.White.copy(alpha = 0.9f),
                        )
                        // The note about the next programme is shown only when a title is known.
                        if (title.isNotBlank()) {
                            Text(
                                "Requests go in for the programme that follows, not the one " +
                                    "playing now — so this works for the song on air.",
                                style = OffType.label,
                                color = OffMuted,
                            )
                        }
                        Text(
                            "The studio answers in Whisper either way: here, if you are " +
                                "signed in on the website, and in the Offradio app.",
                            style = OffType.body,
                            color = OffMuted,
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            modifier = Modifier.padding(top = 4.dp),
                        ) {
                            OffButton(
                                if (sending.value) "Sending…" else "Send request",
                                {
                                    // The flag is set before the coroutine starts, which disables
                                    // the button and changes its label while the request runs.
                                    sending.value = true
                                    scope.launch {
                                        // A successful call's returned string is shown as-is, and
                                        // any failure becomes a fixed retry message, so status is
                                        // always non-null once the request ends.
                                        status.value = runCatching { OffApi.requestSong(artist, title) }
                                            .fold(
                                                onSuccess = { it },
                                                onFailure = { "Could not reach the studio. Try again shortly." },
                                            )
                                        sending.value = false
                                    }
                                },
                                modifier = Modifier.focusRequester(sendFocus),
                                selected = true,
                                enabled = !sending.value,
                            )
                            // The Spotify button appears only when the caller supplies onFind.
                            onFind?.let {
                                OffButton("Find on Spotify", it)
                            }
                            OffButton("Cancel", onDismiss)
                        }
                    }

                    else -> {
                        Text(msg, style = OffType.heading, color = Color.White.copy(alpha = 0.9f))
                        Text(
                            "Watch Whisper for the reply: it arrives in the inbox here and in the Offradio app.",
                            style = OffType.body,
                            color = OffMuted,
                        )
                        OffButton("Done", onDismiss, modifier = Modifier.padding(top = 4.dp))
                    }
                }
            }
        }

        // Focus starts on the Send request button when the dialog opens.
        LaunchedEffect(Unit) { runCatching { sendFocus.requestFocus() } }

        // Close the dialog a few seconds after a result is shown.
        LaunchedEffect(status.value) {
            // The effect also runs on the initial null status and then does nothing. Once a result
            // arrives, the dialog closes itself after 6 seconds unless it is dismissed sooner.
            if (status.value != null) {
                delay(6_000)
                onDismiss()
            }
        }
    }
}
