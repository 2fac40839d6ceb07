/*
 * Sends a password reset request built from the user's input and the view model's device.
 */
package app.norsalio

internal class ResetPasswordCall(
    private val email: String,
    private val code: String,
    private val password: String,
    private val viewModel: MainViewModel,
) {
    /**
     * Trims the email and code but sends the password exactly as entered.
     */
    internal suspend operator fun invoke() =
        Api(ServerConfig()).resetPassword(
            ResetBody(
                email.trim(),
                code.trim(),
                password,
                viewModel.device,
            ),
        )
}
