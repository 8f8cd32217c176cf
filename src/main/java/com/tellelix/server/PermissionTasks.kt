package com.tellelix.server

import android.content.DialogInterface

/** One queued permission request and the texts of its dialog. */
data class PermissionRequest(val type: PermissionType, val title: String, val description: String)

/** The permission dialog's "去设置" button: runs the request's settings action. */
class OpenSettingsClickListener(private val onConfirm: () -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        onConfirm()
    }
}

/** 2: goes on with the permission queue (posted after a system permission result). */
class PermissionManagerAction(private val manager: PermissionManager, private val index: Int) : Runnable {
    override fun run() {
        manager.processNext()
    }
}

/** 0: closes the permission dialog once the usage-access settings page is up. */
class DialogTaskRunnable(private val manager: PermissionManager, private val index: Int) : Runnable {
    override fun run() {
        manager.dialog?.dismiss()
    }
}
