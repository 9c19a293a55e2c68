package com.obvetix.radiolikemee.ui.fragments

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.obvetix.radiolikemee.MainActivity

/**
 * A screen hosted by [MainActivity].
 */
open class MainFragment : Fragment() {

    fun interface MessageDialogCallback {
        fun onClick(dialog: Dialog, which: Int)
    }

    fun getMainActivity(): MainActivity = requireActivity() as MainActivity

    /**
     * Opens the screen of an `R.id.*Fragment` destination on top of this one.
     */
    fun openScreen(destinationId: Int, args: Bundle?, title: String?) {
        getMainActivity().openScreen(destinationId, args, title)
    }

    fun openScreenNoArgs(destinationId: Int, title: String?) {
        openScreen(destinationId, null, title)
    }

    /**
     * Shows [message] with an OK button, which closes the dialog and calls [callback].
     */
    fun showMessageDialog(type: Int, message: String, callback: MessageDialogCallback?) {
        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, which -> callback?.onClick(dialog as Dialog, which) }
            .show()
    }

    /** Whether this screen shows the loading indicator; it goes with the screen's view. */
    private var showsLoading = false

    fun showLoading() {
        showsLoading = true
        getMainActivity().showLoading()
    }

    fun hideLoading() {
        showsLoading = false
        getMainActivity().hideLoading()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (showsLoading) hideLoading()
    }
}
