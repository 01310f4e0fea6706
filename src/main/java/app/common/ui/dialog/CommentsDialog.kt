package app.common.ui.dialog

import android.app.Dialog
import android.content.Context

/** The comments dialog; the live screen only builds it. */
class CommentsDialog(context: Context) : Dialog(context)
