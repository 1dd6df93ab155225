/*
 * Hands on the typed password at each OK press and never dismisses itself; the activity decides
 * whether to remove it or to finish.
 */
package ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import eu.dranovo.sisabler.R

import kotlinx.android.synthetic.main.dialog_pass.view.*

/**
 * Asks for the stored password and hands what was typed to the activity's onPassEntered. It cannot be
 * cancelled, so the list is not reachable until the activity dismisses it.
 */
class PassDialog : DialogFragment() {

    interface Listener {
        fun onPassEntered(pass: String)
    }

    init {
        // Back presses and touches outside then do not close it.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_pass, container, false)
        // The activity is cast at click time, so the host must implement Listener.
        view.btnOk.setOnClickListener { (activity as Listener).onPassEntered(view.etPass.text.toString()) }
        return view
    }
}
