/*
 * Receives the status that a committed PackageInstaller session sends to installRelease's
 * PendingIntent. When the installer needs the user's consent it hands over its confirmation screen,
 * which is started as a new task; any other status is shown as a toast.
 */
package com.example.alvoradatv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirmation = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                confirmation?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            PackageInstaller.STATUS_SUCCESS -> showUpdateMessage(context, "Atualização instalada.")
            // The installer's own message, when it sends one, follows the failure text.
            else -> showUpdateMessage(
                context,
                "Falha na instalação da atualização." +
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty().let { if (it.isBlank()) "" else " $it" },
            )
        }
    }
}
