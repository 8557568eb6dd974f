/*
 * Draws the exam screen from one ExamUiState and turns every user action into a callback. It keeps
 * no exam data of its own beyond two dialog flags and each question's latest answer. The top-level
 * when shows, in order of priority, a result, a system stop, a block, a spinner, a load error or
 * the running exam. The running exam stacks a header with time and connection state, security
 * notices, question number buttons, the current question card and navigation. AnswerInput picks an
 * input per QuestionType and encodes every change through AnswerCodec into a JsonElement, which it
 * passes to onAnswerSelected with the question id.
 */
package id.torledex.exam.ui.exam

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import id.torledex.exam.R
import id.torledex.exam.data.model.OptionDto
import id.torledex.exam.data.model.QuestionDto
import id.torledex.exam.data.model.QuestionType
import id.torledex.exam.data.remote.RealtimeState
import id.torledex.exam.ui.ExamAppDialogCall
import id.torledex.exam.ui.IconTile
import id.torledex.exam.ui.NoTextInput
import id.torledex.exam.ui.setup.ServerErrorMessage
import id.torledex.exam.ui.theme.indigo50
import id.torledex.exam.ui.theme.indigo600
import id.torledex.exam.ui.theme.red50
import id.torledex.exam.ui.theme.red600
import id.torledex.exam.ui.theme.slate500
import kotlinx.serialization.json.JsonElement

// Colours of an answered question number: a third state beside "current" (indigo) and "open".
private val AnsweredContainer = Color(0xFFDCFCE7)
private val AnsweredContent = Color(0xFF15803D)

/**
 * A tap on Selesai calls onFinishClick and also opens the submit dialog; onConfirmSubmit runs only
 * after Ya.
 */
@Composable
fun ExamScreen(
    uiState: ExamUiState,
    onAnswerSelected: (String, JsonElement) -> Unit,
    onNextQuestion: () -> Unit,
    onPreviousQuestion: () -> Unit,
    onQuestionSelected: (Int) -> Unit,
    onFinishClick: () -> Unit,
    onConfirmSubmit: () -> Unit,
    onExitExam: () -> Unit,
    onBackToHome: () -> Unit,
    onRetry: () -> Unit,
    onBackPressed: () -> Unit,
    onInternalDialogVisibilityChange: (Boolean) -> Unit,
) {
    // Back never leaves the exam; every press is reported instead.
    BackHandler(enabled = true) { onBackPressed() }

    // These flags use plain remember, so an open dialog is lost if the composition is rebuilt, for
    // example when the activity is recreated.
    var showSubmitDialog by remember { mutableStateOf(false) }
    var showExitDialog by remember { mutableStateOf(false) }
    val blocked = uiState.blocked
    val exam = uiState.exam
    // Dialogs only belong to the running exam (or its failed load); result and blocked views hide them.
    val dialogsAllowed = uiState.completionMessage == null && uiState.systemExitMessage == null && blocked == null
    // The submit dialog also needs a loaded exam, while the exit dialog is reachable from the
    // load-error view as well.
    val submitDialogShown = dialogsAllowed && exam != null && showSubmitDialog
    val exitDialogShown = dialogsAllowed && showExitDialog
    val anyDialogShown = submitDialogShown || exitDialogShown
    // Runs on every change of anyDialogShown, including false at first composition, so the host
    // always holds the current value.
    LaunchedEffect(anyDialogShown) { onInternalDialogVisibilityChange(anyDialogShown) }
    // If the screen leaves while a dialog is open, the host must not keep thinking one is shown.
    val latestVisibilityCallback by rememberUpdatedState(onInternalDialogVisibilityChange)
    // Keyed on Unit, the effect is created once; rememberUpdatedState lets its dispose call
    // whatever callback was passed last.
    DisposableEffect(Unit) { onDispose { latestVisibilityCallback(false) } }

    // Pads for system bars, cutouts and the keyboard, then scrolls the whole column, so long
    // questions and answer lists stay reachable.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Branch order sets priority: a completion message hides a system exit, which hides a
        // block. The loading view shows only while no exam is loaded.
        when {
            uiState.completionMessage != null -> ResultView(
                icon = Icons.Filled.CheckCircle,
                title = "Ujian selesai",
                message = uiState.completionMessage,
                onBackToHome = onBackToHome,
            )
            uiState.systemExitMessage != null -> ResultView(
                icon = Icons.Filled.Info,
                title = "Ujian dihentikan",
                message = uiState.systemExitMessage,
                onBackToHome = onBackToHome,
            )
            blocked != null -> {
                Spacer(Modifier.height(24.dp))
                IconTile(Icons.Filled.Block, container = red50, tint = red600)
                Text("Ujian diblokir", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text(blocked.message, style = MaterialTheme.typography.bodyLarge)
                Text(blocked.reason, style = MaterialTheme.typography.bodyMedium, color = slate500)
            }
            // When an exam is already loaded, loading keeps showing the exam instead of this
            // spinner.
            exam == null && uiState.loading -> {
                Spacer(Modifier.height(48.dp))
                CircularProgressIndicator(
                    color = indigo600,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
                Text(
                    "Memuat soal ujian...",
                    color = slate500,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
            }
            exam == null -> {
                Spacer(Modifier.height(24.dp))
                // Without an error message, the fallback text is shown.
                ServerErrorMessage(uiState.error ?: "Ujian belum tersedia.", title = "Ujian gagal dimuat")
                Button(onClick = onRetry, modifier = Modifier.fillMaxWidth()) { Text("Coba Lagi") }
                // This button only opens the exit dialog and is disabled while logging out.
                OutlinedButton(
                    onClick = { showExitDialog = true },
                    enabled = !uiState.loggingOut,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Keluar") }
            }
            else -> {
                // The header's exit button also only opens the exit dialog.
                ExamHeader(uiState, examTitle = exam.title, onExitClick = { showExitDialog = true })
                // A non-null error is shown above the questions without replacing them.
                uiState.error?.let { ServerErrorMessage(it, title = "Terjadi kesalahan") }
                if (uiState.securityNotices.isNotEmpty()) SecurityNotices(uiState)
                QuestionNumbers(uiState, onQuestionSelected)
                val index = uiState.currentQuestionIndex
                // getOrNull keeps an index past the end, or an empty question list, from throwing.
                val question = exam.questions.getOrNull(index)
                if (question == null) {
                    Text("Belum ada soal.", color = slate500)
                } else {
                    // The card shows index + 1, so the first question reads as number 1, and
                    // answers go out with this question's id.
                    QuestionCard(
                        question = question,
                        number = index + 1,
                        uiState = uiState,
                        onAnswer = { answer -> onAnswerSelected(question.id, answer) },
                    )
                }
                // Previous is off on the first question and next is off on the last. With no
                // questions, lastIndex is -1, so next is off too.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(
                        onClick = onPreviousQuestion,
                        enabled = index > 0,
                        modifier = Modifier.weight(1f),
                    ) { Text("Sebelumnya") }
                    OutlinedButton(
                        onClick = onNextQuestion,
                        enabled = index < exam.questions.lastIndex,
                        modifier = Modifier.weight(1f),
                    ) { Text("Berikutnya") }
                }
                // Its close button calls onFinishClick without opening the submit dialog, unlike
                // the Selesai button below.
                uiState.submitError?.let { message ->
                    ServerErrorMessage(message, title = "Gagal mengirim jawaban") {
                        TextButton(onClick = onFinishClick) { Text("Tutup", color = red600) }
                    }
                }
                // Disabled while submitting, with the label replaced by a spinner, so a second
                // submit cannot start from here.
                Button(
                    onClick = {
                        onFinishClick()
                        showSubmitDialog = true
                    },
                    enabled = !uiState.submitting,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    if (uiState.submitting) {
                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                    } else {
                        Text("Selesai")
                    }
                }
            }
        }
    }

    // The app's one dialog; its buttons read "Ya" and "Batal".
    if (submitDialogShown) {
        // Built and run inline with the current composer and no change flags. The text arguments
        // are blank, so the title and message come from the string resources.
        ExamAppDialogCall(
            "", "", false, false,
            onConfirm = {
                showSubmitDialog = false
                onConfirmSubmit()
            },
            onDismiss = { showSubmitDialog = false },
            NoTextInput, {}, R.string.submit_dialog_title, R.string.submit_dialog_message,
        ).invoke(currentComposer, 0)
    }
    // Same shape as the submit dialog; confirming hides the dialog before calling onExitExam.
    if (exitDialogShown) {
        ExamAppDialogCall(
            "", "", false, false,
            onConfirm = {
                showExitDialog = false
                onExitExam()
            },
            onDismiss = { showExitDialog = false },
            NoTextInput, {}, R.string.exit_dialog_title, R.string.exit_dialog_message,
        ).invoke(currentComposer, 0)
    }
}

/**
 * The participant name falls back to a fixed label, and the number line appears only when the
 * participant has a number.
 */
@Composable
private fun ExamHeader(uiState: ExamUiState, examTitle: String, onExitClick: () -> Unit) {
    Surface(color = indigo50, shape = MaterialTheme.shapes.medium, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        uiState.participant?.name ?: "Peserta",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    uiState.participant?.number?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = slate500)
                    }
                }
                OutlinedButton(onClick = onExitClick, enabled = !uiState.loggingOut) { Text("Keluar") }
            }
            Text(examTitle, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Sisa waktu", style = MaterialTheme.typography.labelMedium, color = slate500)
                    // formatRemaining clamps negatives to zero, and under 300 seconds, which is
                    // five minutes, the time turns red.
                    Text(
                        formatRemaining(uiState.remainingSeconds),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        color = if (uiState.remainingSeconds < 300) red600 else indigo600,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    // Exhaustive over RealtimeState, so a new state will not compile here until it
                    // is given a label.
                    val realtime = when (uiState.realtimeState) {
                        RealtimeState.CONNECTED -> "Terhubung"
                        RealtimeState.CONNECTING -> "Menghubungkan"
                        RealtimeState.DISCONNECTED -> "Terputus"
                    }
                    Text(
                        "Realtime: $realtime",
                        style = MaterialTheme.typography.bodySmall,
                        color = if (uiState.realtimeState == RealtimeState.CONNECTED) indigo600 else slate500,
                    )
                    Text(
                        if (uiState.internetAvailable) "Online" else "Offline",
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                        color = if (uiState.internetAvailable) indigo600 else red600,
                    )
                }
            }
        }
    }
}

/**
 * Each notice takes one line; a count above 1 is appended, so count 3 shows the message followed
 * by " (3x)".
 */
@Composable
private fun SecurityNotices(uiState: ExamUiState) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = red50,
        contentColor = red600,
        shape = MaterialTheme.shapes.medium,
        border = BorderStroke(1.dp, red600.copy(alpha = 0.16f)),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Peringatan keamanan", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            uiState.securityNotices.forEach { notice ->
                val count = if (notice.count > 1) " (${notice.count}x)" else ""
                Text(notice.message + count, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Draws one 44.dp button per question, wrapping onto new rows; tapping one calls
 * onQuestionSelected with its index.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun QuestionNumbers(uiState: ExamUiState, onQuestionSelected: (Int) -> Unit) {
    val questions = uiState.exam?.questions.orEmpty()
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        questions.forEachIndexed { index, question ->
            val current = index == uiState.currentQuestionIndex
            // Answered means any non-blank stored text under the question id, whatever it encodes.
            val answered = !uiState.answers[question.id].isNullOrBlank()
            // Current wins over answered, so the open question is always indigo even when it has
            // an answer.
            val (container, content) = when {
                current -> indigo600 to Color.White
                answered -> AnsweredContainer to AnsweredContent
                else -> Color.White to slate500
            }
            Button(
                onClick = { onQuestionSelected(index) },
                modifier = Modifier.size(44.dp),
                shape = MaterialTheme.shapes.small,
                colors = ButtonDefaults.buttonColors(containerColor = container, contentColor = content),
                border = if (current || answered) null else BorderStroke(1.dp, slate500.copy(alpha = 0.3f)),
                contentPadding = PaddingValues(0.dp),
            ) {
                Text("${index + 1}", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Shows the prompt, media, an optional simulation and the answer input, in that order. HtmlText
 * gets the server base URL and auth token from uiState.
 */
@Composable
private fun QuestionCard(question: QuestionDto, number: Int, uiState: ExamUiState, onAnswer: (JsonElement) -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        border = BorderStroke(1.dp, slate500.copy(alpha = 0.2f)),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Soal $number", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = indigo600)
            HtmlText(
                html = question.prompt,
                modifier = Modifier.fillMaxWidth(),
                baseUrl = uiState.serverBaseUrl,
                authToken = uiState.authToken,
            )
            QuestionMedia(question.media)
            // A null or blank simulationUrl shows no web view; otherwise the view gets a fixed
            // 360.dp height.
            question.simulationUrl?.takeIf { it.isNotBlank() }?.let { url ->
                SimulationWebView(url, modifier = Modifier.fillMaxWidth().height(360.dp))
            }
            AnswerInput(question, uiState.answers[question.id], uiState, onAnswer)
        }
    }
}

/**
 * Shows the input for question.type and hands each new answer to onAnswer after noting it in
 * latest.
 */
@Composable
private fun AnswerInput(question: QuestionDto, stored: String?, uiState: ExamUiState, onAnswer: (JsonElement) -> Unit) {
    // The last answer given on this question, kept locally so typing and quick taps build on it
    // at once instead of waiting for the stored answer to come back from the database.
    var latest by remember(question.id) { mutableStateOf<JsonElement?>(null) }
    // Once any answer is given while this question is shown, its JSON text replaces stored.
    // Because latest is keyed on question.id, it resets to null when another question opens.
    val raw = latest?.toString() ?: stored
    val save: (JsonElement) -> Unit = { answer ->
        latest = answer
        onAnswer(answer)
    }
    // Option ids in question order, passed to the codec as the full set of sources.
    val optionIds = question.options.map { it.id }
    // One renderer for every piece of answer HTML, carrying the server base URL and token.
    val html: @Composable (String, Modifier, (() -> Unit)?) -> Unit = { text, modifier, onClick ->
        HtmlText(text, modifier, baseUrl = uiState.serverBaseUrl, authToken = uiState.authToken, onContentClick = onClick)
    }

    when (question.type) {
        QuestionType.MULTIPLE_CHOICE, QuestionType.LISTENING -> {
            // The repository hands a listening answer from the server back as text (its "jawab").
            val selected = AnswerCodec.choiceValue(raw) ?: AnswerCodec.essayValue(raw)
            question.options.forEach { option ->
                val isSelected = option.id == selected
                // Tapping the row or its HTML text saves this option as the single choice; tapping
                // the chosen one saves it again.
                val select = { save(AnswerCodec.choice(option.id)) }
                OptionRow(
                    option = option,
                    selected = isSelected,
                    modifier = Modifier.selectable(selected = isSelected, role = Role.RadioButton, onClick = select),
                    html = html,
                    onTextClick = select,
                ) { RadioButton(selected = isSelected, onClick = null) }
            }
        }
        QuestionType.MULTIPLE_CHOICE_COMPLEX -> {
            // Options are toggled against the values read at this composition. For example, with a
            // chosen, tapping b saves a and b, and tapping a then saves b.
            val values = AnswerCodec.complexChoiceValues(raw)
            question.options.forEach { option ->
                val checked = option.id in values
                val toggle = { save(AnswerCodec.complexChoice(if (checked) values - option.id else values + option.id)) }
                OptionRow(
                    option = option,
                    selected = checked,
                    modifier = Modifier.toggleable(value = checked, role = Role.Checkbox, onValueChange = { toggle() }),
                    html = html,
                    onTextClick = toggle,
                ) { Checkbox(checked = checked, onCheckedChange = null) }
            }
        }
        // The three text types save on every keystroke, each through its own codec pair.
        QuestionType.ESSAY -> AnswerField(AnswerCodec.essayValue(raw), "Jawaban", singleLine = false) {
            save(AnswerCodec.essay(it))
        }
        QuestionType.SHORT_ANSWER -> AnswerField(AnswerCodec.shortAnswerValue(raw), "Jawaban singkat", singleLine = true) {
            save(AnswerCodec.shortAnswer(it))
        }
        QuestionType.MULTIMEDIA_SIMULATION -> AnswerField(AnswerCodec.simulationNotes(raw), "Catatan simulasi", singleLine = false) {
            // A simulation counts as completed exactly when its notes are not blank.
            save(AnswerCodec.simulation(it, completed = it.isNotBlank()))
        }
        QuestionType.MATCHING -> {
            // values maps a source option id to the chosen target id.
            val values = AnswerCodec.matchingValues(raw)
            val targetIds = question.matchingTargets.map { it.id }
            Text("Pilihan pasangan", style = MaterialTheme.typography.labelLarge, color = slate500)
            // The targets are listed once at the top, each label beside its HTML text.
            question.matchingTargets.forEach { target ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(target.label, fontWeight = FontWeight.Bold, color = indigo600)
                    html(target.text, Modifier.weight(1f), null)
                }
            }
            // For each source, picked is the target whose id is stored for it. An unknown or
            // missing id leaves picked null, which shows as "-", and indexOf then gives -1, so no
            // button is highlighted.
            question.options.forEach { source ->
                val picked = question.matchingTargets.firstOrNull { it.id == values[source.id] }
                StatementBox(source, html) {
                    Text("Pasangan: ${picked?.label ?: "-"}", style = MaterialTheme.typography.bodySmall, color = slate500)
                    // Picking a target replaces any earlier pick for this source; nothing stops
                    // two sources from picking the same target.
                    ChoiceButtons(
                        labels = question.matchingTargets.map { it.label },
                        selectedIndex = question.matchingTargets.indexOf(picked),
                    ) { i ->
                        save(AnswerCodec.matching(values + (source.id to targetIds[i]), sourceIds = optionIds, targetIds = targetIds))
                    }
                }
            }
        }
        QuestionType.ORDERING -> {
            // Stored ids are kept only while they are still options, and only at their first
            // appearance; options missing from the saved order follow in question order. For
            // example, options a, b, c with saved c, x, c give c, a, b.
            val saved = AnswerCodec.orderingValues(raw).filter { it in optionIds }.distinct()
            val order = saved + optionIds.filterNot { it in saved }
            // Every id in order is an option id, so getValue below cannot miss.
            val byId = question.options.associateBy { it.id }
            order.forEachIndexed { i, id ->
                val option = byId.getValue(id)
                // Moves the item at i to position to. With c, a, b, Turun on a saves c, b, a.
                val move = { to: Int ->
                    val newOrder = order.toMutableList().apply { add(to, removeAt(i)) }
                    save(AnswerCodec.ordering(newOrder, sourceIds = optionIds))
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(MaterialTheme.shapes.small)
                        .background(indigo50)
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("${i + 1}.", fontWeight = FontWeight.Bold, color = indigo600)
                    Text(option.label, fontWeight = FontWeight.Bold)
                    html(option.text, Modifier.weight(1f), null)
                    // Naik is off for the first item and Turun for the last, so the target
                    // position never leaves the list.
                    TextButton(onClick = { move(i - 1) }, enabled = i > 0, contentPadding = PaddingValues(4.dp)) { Text("Naik") }
                    TextButton(onClick = { move(i + 1) }, enabled = i < order.lastIndex, contentPadding = PaddingValues(4.dp)) { Text("Turun") }
                }
            }
        }
        QuestionType.TRUE_FALSE -> {
            // values maps an option id to true, false or nothing. Buttons 0 and 1 stand for true
            // and false, and -1 highlights neither.
            val values = AnswerCodec.trueFalseValues(raw)
            question.options.forEach { option ->
                val selectedIndex = when (values[option.id]) {
                    true -> 0
                    false -> 1
                    null -> -1
                }
                StatementBox(option, html) {
                    // Each tap rewrites the whole map with this option set, passing all option ids
                    // to the codec.
                    ChoiceButtons(listOf("Benar", "Salah"), selectedIndex) { i ->
                        save(AnswerCodec.trueFalse(values + (option.id to (i == 0)), optionIds))
                    }
                }
            }
        }
        QuestionType.AGREE_DISAGREE -> {
            val values = AnswerCodec.agreeDisagreeValues(raw)
            question.options.forEach { option ->
                val current = values[option.id]
                // Only the exact strings setuju and tidak select a button; any other stored value
                // highlights neither.
                val selectedIndex = when (current?.value) {
                    "setuju" -> 0
                    "tidak" -> 1
                    else -> -1
                }
                StatementBox(option, html) {
                    // Choosing keeps the argument already written, so switching between the two
                    // never loses text.
                    ChoiceButtons(listOf("Setuju", "Tidak"), selectedIndex) { i ->
                        val value = AnswerCodec.AgreeDisagreeAnswerValue(
                            value = if (i == 0) "setuju" else "tidak",
                            argument = current?.argument.orEmpty(),
                        )
                        save(AnswerCodec.agreeDisagree(values + (option.id to value), optionIds))
                    }
                    AnswerField(current?.argument.orEmpty(), "Argumen", singleLine = false) { text ->
                        // An argument without a choice yet is stored with "tidak", the codec's default.
                        val value = AnswerCodec.AgreeDisagreeAnswerValue(value = current?.value ?: "tidak", argument = text)
                        save(AnswerCodec.agreeDisagree(values + (option.id to value), optionIds))
                    }
                }
            }
        }
    }
}

/**
 * One selectable row: the control on the left, then the bold label, then the option HTML filling
 * the rest.
 */
@Composable
private fun OptionRow(
    option: OptionDto,
    selected: Boolean,
    modifier: Modifier,
    html: @Composable (String, Modifier, (() -> Unit)?) -> Unit,
    onTextClick: () -> Unit,
    control: @Composable () -> Unit,
) {
    // The caller's selectable or toggleable modifier sits after clip and background and before
    // padding. That way the whole padded row takes the tap and its ripple keeps the rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.small)
            .background(if (selected) indigo50 else Color.Transparent)
            .then(modifier)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Both callers draw their control with a null click handler, so a tap on it is handled by
        // the row's modifier.
        control()
        Text(option.label, fontWeight = FontWeight.Bold, color = if (selected) indigo600 else Color.Unspecified)
        // The prompt lives in a WebView, which takes its own taps, so those select the option too.
        html(option.text, Modifier.weight(1f), onTextClick)
    }
}

/**
 * A bordered box for one statement, with its label and HTML on top and the caller's controls
 * underneath.
 */
@Composable
private fun StatementBox(
    option: OptionDto,
    html: @Composable (String, Modifier, (() -> Unit)?) -> Unit,
    controls: @Composable () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        border = BorderStroke(1.dp, slate500.copy(alpha = 0.2f)),
    ) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(option.label, fontWeight = FontWeight.Bold, color = indigo600)
                html(option.text, Modifier.weight(1f), null)
            }
            controls()
        }
    }
}

/**
 * Highlights only the button at selectedIndex; -1 or any index outside labels highlights none.
 * Tapping the highlighted one calls onSelect again.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChoiceButtons(labels: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        labels.forEachIndexed { i, label ->
            if (i == selectedIndex) {
                Button(onClick = { onSelect(i) }) { Text(label) }
            } else {
                OutlinedButton(onClick = { onSelect(i) }) { Text(label) }
            }
        }
    }
}

/**
 * A controlled field that shows value and reports every edit, so the text changes only when the
 * caller passes a new value. Multi-line fields start four lines tall.
 */
@Composable
private fun AnswerField(value: String, label: String, singleLine: Boolean, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 4,
    )
}

/**
 * Emits its parts straight into the caller's Column, so that column's 12.dp spacing sits between
 * them.
 */
@Composable
private fun ResultView(icon: ImageVector, title: String, message: String, onBackToHome: () -> Unit) {
    Spacer(Modifier.height(24.dp))
    IconTile(icon, container = indigo50, tint = indigo600)
    Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    Text(message, style = MaterialTheme.typography.bodyLarge, color = slate500)
    Button(onClick = onBackToHome, modifier = Modifier.fillMaxWidth()) { Text("Kembali ke Beranda") }
}

/**
 * Clamps negatives to 0 and shows hours only when there are any: 3725 gives 01:02:05, 125 gives
 * 02:05 and -4 gives 00:00.
 */
private fun formatRemaining(totalSeconds: Int): String {
    val seconds = totalSeconds.coerceAtLeast(0)
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    val rest = seconds % 60
    fun two(value: Int) = value.toString().padStart(2, '0')
    return if (hours > 0) "${two(hours)}:${two(minutes)}:${two(rest)}" else "${two(minutes)}:${two(rest)}"
}
