/*
 * Draws the top of the friend list: a line of help text, then a row holding an email field and an
 * add-friend button. The caller owns the email text as a MutableState, so the text survives
 * recomposition and the button reads the same value the field writes. Pressing the button sends
 * the request through the view model and then clears the field.
 */
package app.norsalio

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

internal class FriendListHeader(
    private val emailState: MutableState<String>,
    private val vm: MainViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            "Add a friend by the email they use for Proper Motion. Once they accept, " +
                "you can recommend papers to each other.",
            style = MaterialTheme.typography.bodyMedium)
        Row(
            modifier = Modifier.padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {

            val email = emailState.value
            // weight(1f) lets the field take the row's remaining width, so the icon button keeps
            // its natural size.
            OutlinedTextField(
                value = email,
                onValueChange = { emailState.value = it },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                label = { Text("Email Address") },
                modifier = Modifier.weight(1f))
            // The only check is that the text contains an @, so "x@y" enables the button and "xy"
            // does not.
            IconButton(
                enabled = "@" in emailState.value,
                onClick = { vm.requestFriend(emailState.value); emailState.value = "" },
                content = { Icon(Icons.Filled.PersonAdd, "Send friend request") })
        }
    }
}
