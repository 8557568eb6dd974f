/*
 * Builds the root screen of the exam app. It shows a splash screen until the initial state has
 * loaded. After that it picks server setup, login or the signed-in area, based on the repository's
 * server-config and session flows. In the signed-in area, the examOpened flag switches between the
 * exam home and the exam screen. Their view models are keyed by session and by generation
 * counters, so returning home or starting a new session gives fresh instances. Security and
 * floating-window overlays are drawn over everything inside one Box.
 */
package id.torledex.exam.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import id.torledex.exam.di.AppContainer
import id.torledex.exam.di.AppViewModelFactory
import id.torledex.exam.ui.exam.ExamScreen
import id.torledex.exam.ui.exam.ExamViewModel
import id.torledex.exam.ui.home.ExamHomeScreen
import id.torledex.exam.ui.home.ExamHomeViewModel
import id.torledex.exam.ui.login.LoginScreen
import id.torledex.exam.ui.login.LoginViewModel
import id.torledex.exam.ui.setup.ServerSetupScreen
import id.torledex.exam.ui.setup.SetupViewModel
import kotlinx.coroutines.Dispatchers

/**
 * The two security-message holders are MutableState owned by the caller. This function writes
 * them, and only the overlay's dismiss clears the resolved one.
 */
@Composable
internal fun TorledexExamAppBody(
    securityBlockMessage: String?,
    onExamSecurityModeChanged: (Boolean) -> Unit,
    onInternalExamDialogVisibilityChanged: (Boolean) -> Unit,
    dndPolicyAccessGranted: Boolean,
    dndEnabled: Boolean,
    onOpenDndSettings: () -> Unit,
    floatingWindowWarningMessage: String?,
    onFloatingWindowWarningDismissed: () -> Unit,
    container: AppContainer,
    factory: AppViewModelFactory,
    lastSecurityBlockMessage: MutableState<String?>,
    resolvedSecurityBlockMessage: MutableState<String?>,
    initialState: State<InitialAppState?>,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // Turns the end of a block into a message that stays on screen. While a live message
        // exists it is remembered. When the live message turns null, the remembered one moves to
        // resolvedSecurityBlockMessage. For example, "X" followed by null gives resolved = "X" and
        // last = null. A second null then changes nothing, because last is already null.
        LaunchedEffect(securityBlockMessage) {
            if (securityBlockMessage != null) {
                lastSecurityBlockMessage.value = securityBlockMessage
            } else if (lastSecurityBlockMessage.value != null) {
                resolvedSecurityBlockMessage.value = lastSecurityBlockMessage.value
                lastSecurityBlockMessage.value = null
            }
        }
        val loadedState = initialState.value
        // A null initial state means loading has not finished, so security mode is forced off
        // while the splash screen shows.
        if (loadedState == null) {
            LaunchedEffect(Unit) { onExamSecurityModeChanged(false) }
            SplashScreen()
        } else {
            // Collected on the main thread, whatever thread the stores emit from.
            val serverConfigState = container.repository.serverConfig.collectAsStateWithLifecycle(initialValue = loadedState.serverConfig, context = Dispatchers.Main)
            val sessionState = container.repository.session.collectAsStateWithLifecycle(initialValue = loadedState.session, context = Dispatchers.Main)
            // Counts sessions that have ended. It feeds screenKey, so a later session gets
            // different view-model keys than an earlier one.
            val sessionGeneration = remember { mutableStateOf(0) }
            // Starts as true when a restored session was loaded, so logging out of that restored
            // session still bumps the generation.
            val hadSession = remember { mutableStateOf(loadedState.session != null) }
            // A session that ends bumps the generation so the next session gets fresh screens.
            LaunchedEffect(sessionState.value?.token) {
                val session = sessionState.value
                if (session != null) {
                    hadSession.value = true
                } else if (hadSession.value) {
                    sessionGeneration.value += 1
                    hadSession.value = false
                }
            }
            when {
                // Branch order matters. A missing server config wins, so setup is shown even when
                // a session exists.
                serverConfigState.value == null -> {
                    LaunchedEffect(Unit) { onExamSecurityModeChanged(false) }
                    val viewModel: SetupViewModel = viewModel(factory = factory)
                    val state by viewModel.uiState.collectAsStateWithLifecycle()
                    ServerSetupScreen(
                        state = state,
                        onBaseUrlChange = viewModel::onBaseUrlChange,
                        onSave = viewModel::save,
                    )
                }

                sessionState.value == null -> {
                    LaunchedEffect(Unit) { onExamSecurityModeChanged(false) }
                    val viewModel: LoginViewModel = viewModel(factory = factory)
                    val state by viewModel.uiState.collectAsStateWithLifecycle()
                    LoginScreen(
                        uiState = state,
                        onUsernameChange = viewModel::onNoUjianChange,
                        onPasswordChange = viewModel.onPasswordChangeReference(),
                        onServerChange = viewModel.changeServerReference(),
                        onSubmit = viewModel.loginManualReference(),
                        onQrLogin = viewModel::loginWithQr,
                    )
                }

                else -> {
                    // examOpened and both counters are remembered per sessionKey, so a new key
                    // resets them to false and 0.
                    val sessionKey = screenKey(sessionState.value, sessionGeneration.value)
                    val examOpened = remember(sessionKey) { mutableStateOf(false) }
                    val examScreenGeneration = remember(sessionKey) { mutableStateOf(0) }
                    val homeScreenGeneration = remember(sessionKey) { mutableStateOf(0) }

                    // Reports every change of examOpened. The DisposableEffect below also turns
                    // the mode off when the exam screen leaves composition without examOpened
                    // changing, for example when the session ends.
                    LaunchedEffect(examOpened.value) { onExamSecurityModeChanged(examOpened.value) }

                    if (examOpened.value) {
                        DisposableEffect(sessionKey) {
                            onExamSecurityModeChanged(true)
                            onDispose { onExamSecurityModeChanged(false) }
                        }
                        // The key looks like "exam-K-0". Going back to home raises the generation
                        // to 1, so the next opening uses "exam-K-1" and gets a new ExamViewModel
                        // instead of reusing the stored one.
                        val examScreenKey = "exam-$sessionKey-${examScreenGeneration.value}"
                        val viewModel: ExamViewModel = viewModel(key = examScreenKey, factory = factory)
                        val state by viewModel.uiState.collectAsStateWithLifecycle()

                        // Runs startExam once per session key and exam generation, not on each
                        // recomposition.
                        LaunchedEffect(sessionKey, examScreenGeneration.value) {
                            startExam(viewModel)
                        }

                        ExamScreen(
                            uiState = state,
                            onAnswerSelected = viewModel.saveAnswerReference(),
                            onNextQuestion = viewModel.nextQuestionReference(),
                            onPreviousQuestion = viewModel.previousQuestionReference(),
                            onQuestionSelected = viewModel.selectQuestionReference(),
                            onFinishClick = viewModel.clearSubmitErrorReference(),
                            onConfirmSubmit = viewModel.submitReference(),
                            onExitExam = viewModel::logout,
                            onBackToHome = {
                                examOpened.value = false
                                examScreenGeneration.value += 1
                                homeScreenGeneration.value += 1
                            },
                            onRetry = viewModel.refreshReference(),
                            onBackPressed = viewModel::reportNavigationAttempt,
                            onInternalDialogVisibilityChange = onInternalExamDialogVisibilityChanged,
                        )
                    } else {
                        // onBackToHome also bumps the home generation, so the home screen comes
                        // back with a new view model that start() loads again.
                        val examHomeScreenKey = "home-$sessionKey-${homeScreenGeneration.value}"
                        val viewModel: ExamHomeViewModel = viewModel(key = examHomeScreenKey, factory = factory)
                        val state by viewModel.uiState.collectAsStateWithLifecycle()
                        // True only when isWorkingExamStatus accepts the active exam's status. The
                        // status is null when there is no active exam.
                        val hasWorkingExam = isWorkingExamStatus(state.activeExam?.statusUjian)

                        LaunchedEffect(sessionKey, homeScreenGeneration.value) {
                            viewModel.start()
                        }

                        // A working exam reported by home state opens the exam screen
                        // automatically. Until it opens, the LoadingScreen below stands in for the
                        // home content.
                        LaunchedEffect(hasWorkingExam) {
                            if (hasWorkingExam) examOpened.value = true
                        }

                        if (hasWorkingExam) {
                            LoadingScreen()
                        } else {
                            ExamHomeScreen(
                                uiState = state,
                                dndPolicyAccessGranted = dndPolicyAccessGranted,
                                dndEnabled = dndEnabled,
                                onRefreshClick = viewModel::refresh,
                                onLogoutClick = viewModel::logout,
                                onOpenDndSettings = onOpenDndSettings,
                                onSelectSchedule = viewModel::selectSchedule,
                                onTokenInputChange = viewModel::onTokenInputChange,
                                onConfirmToken = viewModel::confirmTokenSchedule,
                                onDismissToken = viewModel::dismissTokenDialog,
                                onStartExam = {
                                    viewModel.startSelectedExam {
                                        // The exam is opened only through the callback that
                                        // startSelectedExam receives, not directly by the click.
                                        examOpened.value = true
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }

        // A live block message takes precedence over a resolved one. Open-settings is offered only
        // for a resolved message, that is, after the block has ended.
        val activeSecurityDialogMessage = securityBlockMessage
            ?: resolvedSecurityBlockMessage.value
        if (activeSecurityDialogMessage != null) {
            SecurityBlockOverlay(
                message = activeSecurityDialogMessage,
                showOpenSettings = securityBlockMessage == null,
                onDismiss = { resolvedSecurityBlockMessage.value = null },
            )
        }

        // Drawn last in the Box, so this warning sits above the security overlay when both are
        // showing.
        floatingWindowWarningMessage?.let { message ->
            FloatingWindowWarningOverlay(
                message = message,
                onDismiss = onFloatingWindowWarningDismissed,
            )
        }
    }
}
