/*
 * Registers a new account through an Api on a fresh ServerConfig, also sending the view model's
 * device.
 */
package app.norsalio

internal class SignUpCall(
    private val email: String,
    private val password: String,
    private val name: String,
    private val invite: String,
    private val viewModel: MainViewModel,
) {
    /**
     * Email, name and invite are trimmed; the password is kept as typed.
     */
    internal suspend operator fun invoke() =
        Api(ServerConfig()).signUp(
            SignupBody(
                email.trim(),
                password,
                name.trim(),
                invite.trim(),
                viewModel.device,
            ),
        )
}
