/*
 * Spinner listener that copies the text of the chosen item into a shared Ref holder, so its
 * creator can read the latest selection later.
 */
package com.telmeza.office.Manager

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class ShowRenewItem1Listener(private val item1 : Ref.ObjectRef<String>): AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
        item1.element = parent.getItemAtPosition(pos).toString()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }
}
