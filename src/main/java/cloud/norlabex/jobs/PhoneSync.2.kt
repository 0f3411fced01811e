package cloud.norlabex.jobs

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun PhoneSettings(state: AppState) {
   // Compose Android provides a context inside composition.
   val context = LocalContext.current
   // The stored setting is read once per composition entry, so later changes outside this screen
   // are not reflected.
   val enabled = remember { mutableStateOf(PhoneSync.enabled(state.app)) }
   val consent = remember { mutableStateOf(false) }
   val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
      enabled.value = result.values.all { it } && PhoneSync.hasPermissions(context)
      PhoneSync.enable(state.app, enabled.value)
      if (!enabled.value) state.error = "Allow phone, call log and audio access to import call recordings."
   }
   Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
         Column(Modifier.weight(1f)) {
            Text("Import phone recordings", style = MaterialTheme.typography.titleSmall)
            Text("Calls started in Crewdesk", style = MaterialTheme.typography.bodySmall)
         }
         // Switching on only opens the consent dialog; the setting is stored as enabled only after
         // the permission result, while switching off stores it at once.
         Switch(
            checked = enabled.value,
            onCheckedChange = {
               if (it) consent.value = true else {
                  enabled.value = false
                  PhoneSync.enable(state.app, false)
               }
            }
         )
      }
      // The count is recomputed on every recomposition and includes only rows whose "user" matches
      // the signed-in session user.
      TextButton(onClick = { state.work { PhoneSync.sync(state.app); state.revision += 1; state.notice = "Call sync complete" } }) { Text("Sync ${PhoneSync.rows(context).count { it.text("user") == state.session.userId }} pending calls") }
   }
   // Cancelling or dismissing leaves the switch off without requesting permissions.
   if (consent.value) AlertDialog(
      onDismissRequest = { consent.value = false },
      confirmButton = { TextButton(onClick = { consent.value = false; launcher.launch(PhoneSync.permissions()) }) { Text("Allow") } },
      dismissButton = { TextButton(onClick = { consent.value = false }) { Text("Cancel") } },
      title = { Text("Allow access to calling?") },
      text = { Text("Android can show calls started from Crewdesk or prompt to select a call to attach. A call recorder may be a third-party app rather than Crewdesk.") }
   )
}
