/*
 * Builds the signed-out screen in Compose. WelcomeScreen holds the form state and collects the
 * view model's options and busy flows, then passes them to WelcomeScreenContent, whose invoke
 * draws the forms inside a Scaffold. The tab index (0 is sign in, 1 is create account) decides
 * which fields show, the submit label and which view model call the button makes. A forgot flag,
 * set from the sign-in tab, opens ForgotPasswordDialog, which runs its own two-step
 * code-then-reset flow.
 */
package app.norsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler

/** The welcome screen body: sign-in / create-account tabs and the forms. */
private class WelcomeScreenContent(
    private val vm: MainViewModel,
    private val name: MutableState<String>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val invite: MutableState<String>,
    private val tab: MutableIntState,
    private val options: State<Options?>,
    private val busy: State<Boolean>,
    private val forgot: MutableState<Boolean>,
    private val uri: UriHandler,
) {
    /**
     * Invoking the instance runs this with the Scaffold's padding. Until options arrive it shows
     * only a load button. After that, the signup value in the options decides whether the
     * create-account tab shows a closed notice, a plain form, or a form with an invite field.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The padding modifiers come before verticalScroll, so the scaffold insets and the 16dp
        // margin stay fixed around the scrolling area instead of scrolling away with the content.
        Column(
            Modifier
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Each morning's arXiv, ranked for your research, summarized, and read aloud.",
                style = MaterialTheme.typography.bodyLarge,
            )
            // Null means options haven't been loaded, and nothing past the intro text can be built
            // without them.
            val opts = options.value
            if (opts == null) {
                // Disabled while busy is true, so a tap can't start another load while the view
                // model reports work in progress.
                TextButton(onClick = { vm.loadOptions() }, enabled = !busy.value) {
                    Text("Load sign-in options…")
                }
                // Ends the Column body early, so no tabs, fields or buttons appear until options
                // is non-null.
                return@Column
            }
            TabRow(selectedTabIndex = tab.intValue) {
                WelcomeScreenTabs(tab)
            }
            // On the create-account tab a "closed" signup value replaces every field and the
            // submit button with this notice. The sign-in tab is unaffected.
            if (tab.intValue == 1 && opts.signup == "closed") {
                Text("This server isn't taking new accounts.")
                return@Column
            }
            // The name field exists only on the create-account tab. The enabled check below
            // requires it only there too.
            if (tab.intValue == 1) {
                OutlinedTextField(
                    name.value, { name.value = it }, Modifier.fillMaxWidth(),
                    label = { Text("Your name") }, supportingText = { Text("Given Family") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                )
            }
            OutlinedTextField(
                email.value, { email.value = it }, Modifier.fillMaxWidth(),
                label = { Text("Email") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            OutlinedTextField(
                password.value, { password.value = it }, Modifier.fillMaxWidth(),
                label = { Text("Password") }, supportingText = { WelcomeScreenPasswordHint(tab) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            // The invite field shows only in invite mode. signUp still receives invite.value on
            // every create-account submit, which stays empty unless it was typed while the field
            // was shown.
            if (tab.intValue == 1 && opts.signup == "invite") {
                OutlinedTextField(
                    invite.value, { invite.value = it }, Modifier.fillMaxWidth(),
                    label = { Text("Invite code") }, placeholder = { Text("XXXX-XXXX-XXXX") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                )
            }
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Example: email "a@b" and password "x" enable the button on tab 0. On tab 1 with a
            // blank name it stays disabled. Neither the invite code nor password length is checked
            // here.
            val enabled = !busy.value && email.value.isNotBlank() && password.value.isNotBlank() &&
                (tab.intValue == 0 || name.value.isNotBlank())
            // The tab is read at click time, so the call always matches the tab currently
            // selected.
            Button(
                onClick = {
                    if (tab.intValue == 0) vm.signIn(email.value, password.value)
                    else vm.signUp(email.value, password.value, name.value, invite.value)
                },
                Modifier.fillMaxWidth(), enabled = enabled,
            ) { WelcomeScreenSubmitLabel(tab) }
            // Forgot password is offered only on the sign-in tab. Privacy shows on both.
            Row {
                if (tab.intValue == 0) {
                    TextButton(onClick = { forgot.value = true }) { Text("Forgot password?") }
                }
                // "privacy" is appended straight onto base with no separator, so base must end in
                // a slash for a correct path. A new ServerConfig is built on each click.
                TextButton(onClick = { uri.openUri("${ServerConfig().base}privacy") }) {
                    Text("Privacy")
                }
            }
        }
    }
}

/** The screen shown while signed out: sign in, create an account, or reset a forgotten password. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WelcomeScreen(vm: MainViewModel, snackbar: SnackbarHostState) {
    val name = rememberSaveable { mutableStateOf("") }
    val email = rememberSaveable { mutableStateOf("") }
    // Plain remember, unlike the other fields, so the password isn't kept in saved instance state
    // and comes back empty after the activity is recreated.
    val password = remember { mutableStateOf("") }
    val invite = rememberSaveable { mutableStateOf("") }
    // Starts on tab 0, sign in. Saveable, so the chosen tab survives recreation.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    val forgot = rememberSaveable { mutableStateOf(false) }
    // collectAsState turns the view model's flows into State that WelcomeScreenContent reads,
    // recomposing it when options or busy change.
    val options = vm.options.collectAsState()
    val busy = vm.busy.collectAsState()
    val uri = LocalUriHandler.current
    // A fresh WelcomeScreenContent is made on each recomposition. It only holds the state objects
    // created above, so no form data is lost by recreating it.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Proper Motion") }) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        WelcomeScreenContent(vm, name, email, password, invite, tab, options, busy, forgot, uri)(padding)
    }
    // The dialog sits outside the Scaffold and receives email.value only as its starting value.
    // Its onClose clears the flag, which removes it.
    if (forgot.value) ForgotPasswordDialog(vm, email.value) { forgot.value = false }
}

@Composable
fun WelcomeScreenTabs(tab: MutableIntState) {
    // Writing the shared MutableIntState recomposes every reader, switching fields, hint, label
    // and button action together.
    Tab(selected = tab.intValue == 0, onClick = { tab.intValue = 0 }, text = { Text("Sign in") })
    Tab(selected = tab.intValue == 1, onClick = { tab.intValue = 1 }, text = { Text("Create account") })
}

@Composable
fun WelcomeScreenPasswordHint(tab: MutableIntState) {
    // The sign-in tab gets no supporting text under the password field.
    if (tab.intValue == 1) Text("At least 6 characters")
}

@Composable
fun WelcomeScreenSubmitLabel(tab: MutableIntState) {
    Text(if (tab.intValue == 0) "Sign in" else "Create account")
}

/**
 * Forgotten password: the e-mail gets a code, then the code and a new password reset it and sign
 * in. A wrong code shows the server's message here.
 */
@Composable
private fun ForgotPasswordDialog(vm: MainViewModel, initialEmail: String, onClose: () -> Unit) {
    // initialEmail is read only when this state is first created. Later edits on the welcome
    // screen don't reach an open dialog, and edits here don't flow back.
    var email by rememberSaveable { mutableStateOf(initialEmail) }
    var code by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var sent by rememberSaveable { mutableStateOf(false) }
    // Not saveable. It is cleared by typing in the code or password fields, or by a successful
    // send.
    var error by remember { mutableStateOf<String?>(null) }
    // The same busy flow as the welcome screen, so any view model work disables both buttons here.
    val busy by vm.busy.collectAsState()
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Reset your password") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // sent switches the dialog from step one (email) to step two (code and new
                // password). No path here sets it back to false.
                if (!sent) {
                    Text("We'll e-mail you a code.")
                    OutlinedTextField(
                        email, { email = it }, Modifier.fillMaxWidth(),
                        label = { Text("Email") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    )
                } else {
                    // Trimmed only for display. The raw email is what gets passed to
                    // forgotPassword and resetPassword.
                    Text("Enter the code sent to ${email.trim()} and a new password.")
                    OutlinedTextField(
                        code, { code = it; error = null }, Modifier.fillMaxWidth(),
                        label = { Text("Code") }, singleLine = true,
                    )
                    OutlinedTextField(
                        password, { password = it; error = null }, Modifier.fillMaxWidth(),
                        label = { Text("New password") }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    )
                }
                // Shows the latest error from either step, as reported by the view model
                // callbacks.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            if (!sent) {
                // The first lambda receives a failure message. The trailing lambda runs on
                // success, moving to step two and clearing any old error.
                TextButton(
                    onClick = { vm.forgotPassword(email, { error = it }) { sent = true; error = null } },
                    enabled = email.isNotBlank() && !busy,
                ) { Text("Send code") }
            } else {
                // Only an error callback is passed, so this dialog changes none of its own state
                // when the reset succeeds.
                TextButton(
                    onClick = { vm.resetPassword(email, code, password) { error = it } },
                    enabled = code.isNotBlank() && password.isNotBlank() && !busy,
                ) { Text("Reset password") }
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
    )
}
