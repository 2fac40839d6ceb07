/*
 * Logs in through an Api built on a fresh ServerConfig; only the email is trimmed, not the
 * password.
 */
package app.norsalio

internal class SignInCall(
    private val email: String,
    private val password: String,
    private val viewModel: MainViewModel,
) {
    internal suspend operator fun invoke() =
        Api(ServerConfig()).logIn(
            LoginBody(
                email.trim(),
                password,
                viewModel.device,
            ),
        )
}
