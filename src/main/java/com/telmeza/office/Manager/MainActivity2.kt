/*
 * Shows a portrait-only screen whose ViewPager holds a single chat-list page with a matching tab,
 * and records the signed-in Firebase user. onCreate builds the pager adapter, adds the
 * ChatsFragment, attaches the adapter to the pager and links the TabLayout, which takes its tab
 * labels from the adapter's page titles.
 */
package com.telmeza.office.Manager

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.telmeza.office.Manager.Fragments.ChatsFragment

class MainActivity2 : AppCompatActivity() {

    /**
     * Set once in onCreate from FirebaseAuth; null when nobody is signed in.
     */
    private var firebaseUser : FirebaseUser?=null

    private var value : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setContentView(R.layout.activity_main2)

        firebaseUser = FirebaseAuth.getInstance().currentUser

        val radapter = viewPAGERadapter(supportFragmentManager)

        // The page is added before the adapter is set on the pager, so the first getCount call
        // already returns 1 without any data-change notification.
        radapter.addFragment(ChatsFragment(), "Chat Lists")

        val view_pager = findViewById<ViewPager>(R.id.view_pager)
        val tab_layout = findViewById<TabLayout>(R.id.tab_layout)
        view_pager.adapter = radapter

        // Creates one tab per adapter page, labelled with getPageTitle, and keeps tab and page
        // selection in step.
        tab_layout.setupWithViewPager(view_pager)
    }

    /**
     * Only the visible page's fragment is moved to the resumed state; the others stay started.
     */
    class viewPAGERadapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        private val fragmentList : ArrayList<Fragment> = ArrayList()
        private val titles : ArrayList<String> = ArrayList()

        override fun getCount(): Int {
            return fragmentList.size
        }
        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        /**
         * Both lists grow together, so a title's index always matches its fragment's index, which
         * getItem and getPageTitle rely on.
         */
        fun addFragment(fragment: Fragment, title: String){
            fragmentList.add(fragment)
            titles.add(title)
        }

        override fun getPageTitle(pos: Int): CharSequence {
            return titles[pos]
        }
    }
}
