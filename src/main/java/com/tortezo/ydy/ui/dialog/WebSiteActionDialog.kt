/*
 * Shows a full-width menu dialog anchored to the bottom of the screen, with share, reload and
 * open-in-browser buttons; each button passes its ActionType to the caller's handler and then
 * dismisses the dialog. The companion show stores the URL and handler on a new instance before
 * showing it, because onCreateDialog reads both to build the view and choose which buttons appear.
 * The MainScope coroutine scope is cancelled in onDestroy.
 */
package com.tortezo.ydy.ui.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.tortezo.ydy.R
import com.tortezo.ydy.app
import com.tortezo.ydy.databinding.YdyDialogWebsiteMenuBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * 网站操作 dialog
 */
class WebSiteActionDialog : DialogFragment(), CoroutineScope by MainScope() {

    /**
     * mURL and mActionHandler are assigned only in show, before the dialog is built, and reading
     * either earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mURL: String
    private lateinit var mBinding: YdyDialogWebsiteMenuBinding
    private lateinit var mActionHandler: (ActionType) -> Unit

    companion object {
        fun show(fragmentManager: FragmentManager, url: String, actionHandler: (ActionType) -> Unit) {
            val dialog = WebSiteActionDialog()
            dialog.mURL = url
            dialog.mActionHandler = actionHandler
            dialog.isCancelable = true
            dialog.show(fragmentManager, null)
            // onCreateDialog applies the same window settings to the dialog it creates.
            val window = dialog.dialog?.window
            if (window != null) {
                window.setGravity(Gravity.BOTTOM)
                window.decorView.setPadding(0, 0, 0, 0)
                window.setWindowAnimations(R.style.ydy_action_dialog_animation)
                window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
        }
    }

    override fun onDestroy() {
        // Cancels coroutines started in this scope before the fragment finishes being destroyed.
        cancel()
        super.onDestroy()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), R.style.ydy_action_dialog)
        mBinding = YdyDialogWebsiteMenuBinding.inflate(layoutInflater)
        mBinding.ydyButtonShare.setOnClickListener {
            mActionHandler.invoke(ActionType.SHARE)
            dismiss()
        }
        mBinding.ydyButtonReload.setOnClickListener {
            mActionHandler.invoke(ActionType.RELOAD)
            dismiss()
        }
        mBinding.ydyButtonOpenBrowser.setOnClickListener {
            mActionHandler.invoke(ActionType.OPEN_EXTERNAL)
            dismiss()
        }
        builder.setView(mBinding.root)
        // An empty URL leaves only reload visible; a non-empty URL with app.im null hides only
        // share, so reload and open-in-browser stay.
        if (mURL == "") {
            mBinding.ydyButtonShare.visibility = View.GONE
            mBinding.ydyButtonOpenBrowser.visibility = View.GONE
        } else if (app.im == null) {
            mBinding.ydyButtonShare.visibility = View.GONE
        }
        val dlg = builder.create()
        val window = dlg.window
        if (window != null) {
            // Drops the decor padding and sets width to MATCH_PARENT so the menu spans the screen
            // edge to edge, with height wrapping the buttons.
            window.setGravity(Gravity.BOTTOM)
            window.decorView.setPadding(0, 0, 0, 0)
            window.setWindowAnimations(R.style.ydy_action_dialog_animation)
            window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        return dlg
    }

}
