/*
 * Binds each user to a row that shows the username and phone number. A tap starts Formhistory with
 * that user's uid as "employeeid" and name as "emname", which Formhistory needs in order to find
 * and title the forms.
 */
package com.telmeza.office.Manager

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telmeza.office.Manager.ModelClasses.users

/**
 * Lists the company's employees; tapping one opens the forms that employee filled.
 */
class showhistoryAdapter(var mcontext: Context, var usersList: List<users>) : RecyclerView.Adapter<showhistoryAdapter.ViewHolder>() {

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var nameofemployee: TextView = v.findViewById(R.id.nameofemployee)
        var phonenumber: TextView = v.findViewById(R.id.phonenumber)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflating with attachToRoot false lets the RecyclerView add the row itself while the
        // parent still supplies layout params.
        return ViewHolder(LayoutInflater.from(mcontext).inflate(R.layout.showemployee, parent, false))
    }

    override fun getItemCount(): Int {
        return usersList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = usersList[position]
        holder.nameofemployee.text = user.getusername()
        holder.phonenumber.text = user.getphone()
        // A new listener is set on each bind, so a recycled row always opens the user at its
        // current position.
        holder.itemView.setOnClickListener {
            mcontext.startActivity(Intent(mcontext, Formhistory::class.java).putExtra("employeeid", user.getuid()).putExtra("emname", user.getname()))
        }
    }
}
