/*
 * Shows a manager's company on a map: this device's own position and, on request, every employee
 * of the same company who has a stored position, with a detail sheet when a marker is tapped.
 * Firebase Realtime Database supplies the signed-in user's record, whose companyname becomes
 * Companyid, and later queries filter users and restriction entries by that key. The device
 * position comes two ways, from AirLocation callbacks created in onMapReady and by the fab button
 * and from a GPS LocationListener registered by askforlocations, and both write lat1 and lng1. The
 * faball handler fills userslist and markerall together so that onMarkerClick can match a tapped
 * marker to its employee by index. The options menu switches the map type, opens other screens,
 * logs out, or opens the renewal sheet, which prices a package from the Pricing node and hands the
 * total to CheckoutActivityJava.
 */
package com.telmeza.office.Manager

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import com.luseen.spacenavigation.SpaceItem
import com.luseen.spacenavigation.SpaceNavigationView
import com.luseen.spacenavigation.SpaceOnClickListener
import com.telmeza.office.Manager.ModelClasses.users
import com.telmeza.office.Manager.Notifications.APIService
import com.telmeza.office.Manager.Notifications.Client
import com.telmeza.office.Manager.Notifications.Token

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.system.exitProcess

import mumayank.com.airlocationlibrary.AirLocation

import org.json.JSONObject

/**
 * Acts as its own map-ready callback, as the click listener for both floating buttons and as the
 * marker-click listener, so onMapReady, onClick and onMarkerClick are entered from framework
 * callbacks rather than called directly.
 */
class MainActivity : AppCompatActivity(), OnMapReadyCallback, View.OnClickListener,
    GoogleMap.OnMarkerClickListener
{

    private lateinit var mapFragment: SupportMapFragment
    private lateinit var apiService: APIService
    private var firebaseUser: FirebaseUser? = null
    // Employees drawn on the map by the faball handler, kept index-aligned with markerall: entry i
    // here belongs to marker i there, and onMarkerClick relies on that pairing. Both lists are
    // cleared together before each redraw.
    private lateinit var userslist: java.util.ArrayList<users>
    private lateinit var userslist1: java.util.ArrayList<users>
    private lateinit var markerall: java.util.ArrayList<Marker>
    // Employee-limit spinner of the renewal sheet; it is lateinit and assigned only when showrenew
    // inflates that sheet.
    lateinit var dropdown2: Spinner
    // Device latitude and longitude, 0.0 until a fix arrives. Both AirLocation callbacks and the
    // GPS listener from askforlocations write them, and myaddress and the faball handler read
    // them.
    var lat1 = 0.0
    var lng1 = 0.0
    // Marker for this device; onMarkerClick compares every tapped marker with it before looking at
    // employees.
    var home_marker: Marker? = null
    lateinit var ll: LatLng
    lateinit var airloc: AirLocation
    // First address line from the last successful myaddress lookup; empty until then, and left
    // unchanged when a lookup finds nothing.
    var myaddressnow = ""
    var gmap: GoogleMap? = null
    private var lng2 = 0.0
    private var lat2: Double? = 0.0
    private var newdata = ""
    private var trackmarker1: Marker? = null
    // Company key taken from the signed-in user's companyname. It stays empty until the users read
    // in onCreate returns, and every company query, screen extra and checkout extra uses whatever
    // value it holds at that moment.
    var Companyid = ""
    private lateinit var list: java.util.ArrayList<JSONObject>
    private lateinit var toolbar: Toolbar
    // Filled by myaddress alongside myaddressnow and shown only by mydetails.
    private var mcity = ""
    private var mstate = ""
    private var mcountry = ""
    private var mpostalCode = ""
    private lateinit var dropdown12: Spinner
    private lateinit var recyclerView: RecyclerView
    private lateinit var employeeslist: MutableList<users>
    // Contents of the restriction tab, holding each entry's blkstaffid as text.
    private lateinit var blkuserslist: ArrayList<String>
    // The single GPS listener currently registered, kept so that askforlocations and onDestroy can
    // unregister it.
    private var locationListener: LocationListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Replaces the thread policy with one that permits every operation, disk and network
        // included, on the main thread, where this class's Geocoder lookups and Firebase callbacks
        // run.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        setContentView(R.layout.activity_main)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        toolbar = findViewById(R.id.appbar)

        setSupportActionBar(toolbar)
        apiService = Client.Client.getClient("https://fcm.googleapis.com/")!!.create(APIService::class.java)

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        mapFragment = supportFragmentManager
            .findFragmentById(R.id.fragment) as SupportMapFragment
        // onMapReady runs later, once the map exists. Until then gmap stays null, and the map-type
        // menu items and the faball handler dereference it.
        mapFragment.getMapAsync(this)
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(this)
        userslist = ArrayList()
        userslist1 = ArrayList()
        markerall = ArrayList()
        findViewById<FloatingActionButton>(R.id.faball).setOnClickListener(this)
        list = java.util.ArrayList()
        // Starts GPS updates early so that lat1 and lng1 may already hold a fix when the map
        // buttons are used; onStart and onResume call it again right afterwards.
        askforlocations()

        val bottomNavigationView = findViewById<SpaceNavigationView>(R.id.bottom_navigation_view)
        bottomNavigationView.initWithSaveInstanceState(savedInstanceState)
        // Items are indexed in the order they are added: History-Employee is 0 and instruction is
        // 1, and onItemClick below maps those indexes to screens.
        bottomNavigationView.addSpaceItem(SpaceItem("History-Employee", R.drawable.history))
        bottomNavigationView.addSpaceItem(SpaceItem("instruction", R.drawable.ins))
        bottomNavigationView.setSelected(false)

        // firebaseUser is dereferenced with !! in checkforrenew, in the users read, in updateToken
        // and in the faball handler, so this screen requires a signed-in user.
        firebaseUser = FirebaseAuth.getInstance().currentUser

        // Runs before Companyid is known, which it does not need: it reads the expiry from the
        // user's own record.
        checkforrenew()

        // Getting data from firebase about the user
        FirebaseDatabase.getInstance().reference.child("users")
            .child(firebaseUser!!.uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // value.toString() on a missing child gives the text "null", which would then
                    // become the company key used by every later query.
                    Companyid = snapshot.child("companyname").value.toString()

                }

                override fun onCancelled(error: DatabaseError) {
                }
            })

        try {
            // Any exception from fetching or saving the token is swallowed, so startup continues
            // without a stored token.
            updateToken(FirebaseInstanceId.getInstance().token.toString())
        } catch (e: Exception) {
        }

        bottomNavigationView.setSpaceOnClickListener(object : SpaceOnClickListener {

            override fun onCentreButtonClick() {
                // The centre button opens the sheet with the employee and restriction lists.
                showallemployees()
            }

            override fun onItemClick(buttonIndex: Int, itemName: String?) {
                when (buttonIndex) {
                    // Index 1 opens HistoryAvailable with the company key under the extra Compid,
                    // and index 0 opens Historypath with it under comid; the two screens receive
                    // it under different extra names.
                    1 -> startActivity(Intent(this@MainActivity, HistoryAvailable::class.java).putExtra("Compid",Companyid))
                    0 -> startActivity(Intent(this@MainActivity, Historypath::class.java).putExtra("comid",Companyid))
                }
            }

            override fun onItemReselected(buttonIndex: Int, itemName: String?) {
            }
        })

        // Empties the toolbar title; the company details are shown in the companyinfo view
        // instead.
        supportActionBar!!.setTitle("")
        findViewById<TextView>(R.id.companyinfo).setOnClickListener { showmeplease() }

        // Loads the whole RegisteredCompanies node and then picks the child for Companyid. That
        // key is whatever the users read above has stored by the time this callback runs.
        FirebaseDatabase.getInstance().reference.child("RegisteredCompanies").addListenerForSingleValueEvent(object :
            ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val s1 = snapshot.child(Companyid).child("type").value.toString()
                val s2 = snapshot.child(Companyid).child("expirerealtime").value.toString()

                // A missing type or expirerealtime child shows up as the text null in this
                // summary.
                findViewById<TextView>(R.id.companyinfo).setText("Company ID: $Companyid\nAttendance Feature: $s1\nExpire Date: $s2")
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    // Shows the renewal sheet when today's date, written as a yyyyMMdd number, is on or after the
    // user's expirerealtime. In that layout numeric order matches calendar order, so a plain Int
    // comparison works. An expiry stored in any other form, or a missing one read as the text
    // null, makes toInt throw inside the callback.
    private fun checkforrenew() {
        val datenow = SimpleDateFormat("yyyyMMdd").format(Date()).toString()

        FirebaseDatabase.getInstance().reference.child("users")
            .child(firebaseUser!!.uid).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val date = snapshot.child("expirerealtime").value.toString()

                    if (datenow.toInt() >= date.toInt()) {
                        showrenew()
                    }
                }

                override fun onCancelled(error: DatabaseError) {}
            })
    }


    // Shows the companydata dialog. Cancel and touch-outside are both turned off after show, so
    // its submitcontact button is the only way to close it.
    internal fun showmeplease() {
        val dialog = AlertDialog.Builder(this)
        var view = layoutInflater.inflate(R.layout.companydata, null)
        var alertDialog: AlertDialog? = null
        // The listener captures the local alertDialog, which is assigned before the dialog is
        // shown, so any tap sees the created dialog.
        view.findViewById<Button>(R.id.submitcontact).setOnClickListener {
            try {
                alertDialog!!.dismiss()
            } catch (c: Exception) {

            }
        }

        dialog.setView(view)
        alertDialog = dialog.create()
        alertDialog.show()
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setCancelable(false)
    }

    // Opens a bottom sheet with two tabs over one RecyclerView: the employee tab, loaded first
    // through collectallusersvalue, and the restriction tab, loaded through collectblkusers. Each
    // opening inflates a new sheet and replaces recyclerView and both lists, so a reply that
    // arrives late from an earlier sheet's query lands in the newest one.
    internal fun showallemployees() {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.thisdeviceinfo, null)
        recyclerView = view.findViewById(R.id.rv)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // Both lists are created before any load because the callbacks work on these lateinit
        // fields, and touching one that was never assigned throws.
        employeeslist = ArrayList()
        blkuserslist = ArrayList()

        collectallusersvalue()

        // The employee tab starts highlighted to match the list loaded just above. Each tab's
        // click swaps the two background colours so that the tab whose list is shown is the marked
        // one.
        view.findViewById<TextView>(R.id.employeelist).setBackgroundColor(Color.parseColor("#9BDCF7"))
        view.findViewById<TextView>(R.id.blklist).setBackgroundColor(Color.parseColor("#ffffff"))

        view.findViewById<TextView>(R.id.blklist).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                collectblkusers()
                view.findViewById<TextView>(R.id.employeelist).setBackgroundColor(Color.parseColor("#ffffff"))
                view.findViewById<TextView>(R.id.blklist).setBackgroundColor(Color.parseColor("#9BDCF7"))
            }
        })

        view.findViewById<TextView>(R.id.employeelist).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                collectallusersvalue()
                view.findViewById<TextView>(R.id.employeelist).setBackgroundColor(Color.parseColor("#9BDCF7"))
                view.findViewById<TextView>(R.id.blklist).setBackgroundColor(Color.parseColor("#ffffff"))
            }
        })


        dialog.setContentView(view)
        dialog.show()
    }

    // Reads restriction/<Companyid>, collects each child's blkstaffid, or the text null where that
    // child is absent, and shows the entries through showhistoryAdapter1 together with the company
    // key.
    private fun collectblkusers() {
        blkuserslist = ArrayList()

        FirebaseDatabase.getInstance().reference.child("restriction")
            .child(Companyid).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Clearing inside the callback leaves only this read's entries in the list
                    // even if another pending read has written to it.
                    blkuserslist.clear()

                    for (snap in snapshot.children) {
                        val l = snap.child("blkstaffid").value.toString()

                        blkuserslist.add(l)
                    }
                    // Both tabs share recyclerView, so each load replaces the adapter of the
                    // other tab.
                    val adapter = showhistoryAdapter1(this@MainActivity, blkuserslist,Companyid)
                    recyclerView.adapter = adapter
                }

                override fun onCancelled(error: DatabaseError) {
                    Toast.makeText(
                        this@MainActivity,
                        "No one is found! Please try after some time ",
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    // Queries users whose companyname equals Companyid, skips the signed-in user, maps each record
    // to users and shows the list through showhistoryAdapter.
    private fun collectallusersvalue() {
        val databaseref =
            FirebaseDatabase.getInstance().reference.child("users").orderByChild("companyname")
                .equalTo(Companyid)
        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Clearing first lets repeated clicks on the employee tab reload the rows without
                // duplicating them.
                employeeslist.clear()

                for (snap in snapshot.children) {
                    val uid = snap.child("uid").value.toString()
                    // A user record that can't be mapped to users throws through the !! here.
                    if (uid != FirebaseAuth.getInstance().currentUser!!.uid) {
                        val v = snap.getValue(users::class.java)!!
                        employeeslist.add(v)
                    }
                }
                val adapter = showhistoryAdapter(this@MainActivity, employeeslist)
                recyclerView.adapter = adapter
            }

            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(
                    this@MainActivity,
                    "No one is found! Please try after some time ",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        databaseref.addListenerForSingleValueEvent(valueEventListener)
    }

    // Writes the device token as a Token object under Tokens/<uid>; any failure, including a
    // missing signed-in user, is swallowed.
    private fun updateToken(tk: String) {
        try {
            val refr = FirebaseDatabase.getInstance().reference.child("Tokens")
            val token = tk.let { Token(it) }
            refr.child(firebaseUser!!.uid).setValue(token)
        } catch (s: Exception) {
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.map_options, menu)
        return true
    }

    // The map-type items need gmap, which is null until onMapReady has run, so they work only once
    // the map has loaded.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.normal_map -> {
                gmap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                return true
            }
            R.id.satellite_map -> {
                gmap!!.mapType = GoogleMap.MAP_TYPE_SATELLITE
                return true
            }

            R.id.terrain_map -> {
                gmap!!.mapType = GoogleMap.MAP_TYPE_TERRAIN
                return true
            }
            R.id.hybrid_map -> {
                gmap!!.mapType = GoogleMap.MAP_TYPE_HYBRID
                return true
            }

            R.id.inbox -> {
                startActivity(Intent(this, MainActivity2::class.java))
                return true
            }

            R.id.renewsubscription -> {
                showrenew()
                return true
            }

            // Signs out, clears the app's data where clearApplicationUserData exists (API 19 and
            // up), opens LoginActivity, closes every activity in this task and ends the process.
            // exitProcess returns Nothing, so this branch needs no return value.
            R.id.logout -> {
                FirebaseDatabase.getInstance().goOnline()
                FirebaseAuth.getInstance().signOut();
                if (android.os.Build.VERSION_CODES.KITKAT <= android.os.Build.VERSION.SDK_INT) {
                    (this.applicationContext.getSystemService(ACTIVITY_SERVICE) as ActivityManager).clearApplicationUserData()
                } //redirect to LoginActivity after logout
                this.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(Intent(this, LoginActivity::class.java))
                finishAffinity()
                exitProcess(-1)
            }

            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    // Builds the renewal bottom sheet. spinnersubs picks a package and refills dropdown2 with that
    // package's employee limits, and dropdown2 then picks a limit. The buy button adds a per-limit
    // rate to the package's base price, read from the Pricing node below, and starts checkout with
    // the total.
    internal fun showrenew() {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.renewsubs, null)
        // These base prices stay empty until the Pricing read returns. The buy button converts the
        // chosen one with toInt, so pricing needs that read to have finished and each stored value
        // to be a whole number.
        var monthlyPrice = ""
        var monthlyAttendancePrice = ""
        var yearlyPrice = ""
        var yearlyAttendancePrice = ""
        val spinnersubs = view.findViewById<Spinner>(R.id.spinnersubs)
        dropdown2 = view.findViewById<Spinner>(R.id.spinner2)


        val databref = FirebaseDatabase.getInstance().reference.child("Pricing")
        // The package spinner gets its adapter only inside this callback, so a package can be
        // chosen only after the four package prices have been read.
        databref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                monthlyPrice = snapshot.child("1Mo").value.toString()
                monthlyAttendancePrice = snapshot.child("3Mo").value.toString()
                yearlyPrice = snapshot.child("3Mo").value.toString()
                yearlyAttendancePrice = snapshot.child("6Mo").value.toString()

                val listsubs = resources.getStringArray(R.array.packages)
                val adapter =
                    ArrayAdapter<String>(
                        this@MainActivity,
                        R.layout.support_simple_spinner_dropdown_item,
                        listsubs
                    )

                spinnersubs.adapter = adapter

            }

            override fun onCancelled(error: DatabaseError) {}
        })

        // item is the chosen package and item1 the chosen limit, both as spinner text. The labels
        // compared below must equal entries of the packages, monthly, monthly1, Yearly and Yearly1
        // string arrays for a choice to be priced.
        var item = ""
        var item1 = ""
        var packagename = ""
        var money = ""
        var attandance = ""

        // Per-limit rates as text, set when a package is picked. The Monthly packages set only the
        // first four, covering limits 1 to 20; the remaining rates keep whatever an earlier Yearly
        // choice set, or stay empty.
        var person1 = ""
        var person5 = ""
        var person10 = ""
        var person20 = ""
        var person30 = ""
        var person40 = ""
        var person50 = ""
        var person60 = ""
        var person70 = ""
        var person80 = ""
        var person90 = ""
        var person100 = ""

        spinnersubs.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, p1: View?, p2: Int, p3: Long) {

                // The package text picks both the rate table and the string array for dropdown2.
                // Any other text, such as the prompt entry, returns early and leaves dropdown2's
                // list as it was.
                item = parent!!.selectedItem.toString()
                //limit of subscription

                val listsubs = when (item) {
                    "Monthly" -> {
                        person1 = "1"
                        person5 = "3"
                        person10 = "4"
                        person20 = "5"

                        resources.getStringArray(R.array.monthly)
                    }

                    "Monthly with Attendance Feature" -> {
                        person1 = "8"
                        person5 = "10"
                        person10 = "11"
                        person20 = "12"

                        resources.getStringArray(R.array.monthly1)
                    }

                    "Yearly with Attendance Feature" -> {
                        //calculate there expense to charge

                        person1 = "8"
                        person5 = "10"
                        person10 = "11"
                        person20 = "12"
                        person30 = "14"
                        person40 = "16"
                        person50 = "18"
                        person60 = "19"
                        person70 = "21"
                        person80 = "23"
                        person90 = "24"
                        person100 = "25"

                        resources.getStringArray(R.array.Yearly1)
                    }

                    "Yearly" -> {
                        person1 = "1"
                        person5 = "3"
                        person10 = "4"
                        person20 = "5"
                        person30 = "6"
                        person40 = "7"
                        person50 = "9"
                        person60 = "10"
                        person70 = "11"
                        person80 = "12"
                        person90 = "13"
                        person100 = "14"

                        resources.getStringArray(R.array.Yearly)
                    }

                    else -> return
                }

                try {
                    val adapter =
                        ArrayAdapter<String>(
                            this@MainActivity,
                            R.layout.support_simple_spinner_dropdown_item,
                            listsubs
                        )

                    dropdown2.adapter = adapter
                } catch (c: Exception) {
                    Toast.makeText(this@MainActivity, "An error--", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onNothingSelected(p0: android.widget.AdapterView<*>?) {

            }
        }

        dropdown2.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                // Holds the limit label from dropdown2's current list; it stays empty until
                // dropdown2 reports a selection.
                item1 = parent!!.selectedItem.toString()

            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {

            }

        }

        view.findViewById<Button>(R.id.buysubsnew).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The prompt entry blocks checkout with a toast; every other package text goes on
                // to pricing.
                if (item == "Choose a Subscription Package") {
                    Toast.makeText(
                        this@MainActivity,
                        "Choose a subscription Package Please",
                        Toast.LENGTH_LONG
                    ).show()
                }

                else {
                    // Monthly and its attendance variant both send packagename Monthly, and the
                    // two yearly choices both send Yearly; the attendance flag YES or NO tells the
                    // variants apart at checkout.
                    if (item == "Monthly") {
                        packagename = "Monthly"
                        money = monthlyPrice
                        attandance = "NO"
                    }
                    if (item == "Monthly with Attendance Feature") {
                        packagename = "Monthly"
                        money = monthlyAttendancePrice
                        attandance = "YES"
                    }
                    if (item == "Yearly with Attendance Feature") {
                        packagename = "Yearly"
                        money = yearlyAttendancePrice
                        attandance = "YES"
                    }
                    if (item == "Yearly") {
                        packagename = "Yearly"
                        money = yearlyPrice
                        attandance = "NO"
                    }

                    // The total is the package base price plus the rate for the chosen employee
                    // limit. For Yearly packages the rate is multiplied by 9 first. Example:
                    // "Yearly with Attendance Feature" with "Employee Limit 50" takes rate 18, 18
                    // * 9 = 162, added to yearlyAttendancePrice. "Monthly" with "Employee Limit 5"
                    // adds 3 to monthlyPrice.
                    var limitstaffInt = 0

                    // If item1 matches none of these labels, money stays the bare base price and
                    // limitstaffInt stays 0.
                    if (item1 == "Employee Limit 1") {
                        var s1 = person1

                        if (packagename == "Yearly"){
                            s1 = (s1.toInt() * 9).toString()
                            person1 = s1
                        }

                        money = (money.toInt() + s1.toInt()).toString()
                        limitstaffInt = 1
                    }
                    else if (item1 == "Employee Limit 5") {
                        var s1 = person5

                        if (packagename == "Yearly"){
                            s1 = (s1.toInt() * 9).toString()
                            person5 = s1
                        }
                        money = (money.toInt() + s1.toInt()).toString()
                        limitstaffInt = 5
                    }
                    else if (item1 == "Employee Limit 10") {
                        var s1 = person10

                        if (packagename == "Yearly"){
                            s1 = (s1.toInt() * 9).toString()
                            person10 = s1
                        }
                        money = (money.toInt() + s1.toInt()).toString()
                        limitstaffInt = 10
                    }
                    else if (item1 == "Employee Limit 20") {
                        var s1 = person20

                        if (packagename == "Yearly"){
                            s1 = (s1.toInt() * 9).toString()
                            person20 = s1
                        }
                        money = (money.toInt() + s1.toInt()).toString()
                        limitstaffInt = 20
                    }

                    else if (item1 == "Employee Limit 30") {
                        var s1 = person30

                        if (packagename == "Yearly"){
                            s1 = (s1.toInt() * 9).toString()
                            person30 = s1
                        }
                        money = (money.toInt() + s1.toInt()).toString()
                        limitstaffInt = 30
                    }
                    else if (item1 == "Employee Limit 40") {
                        var s1 = person40

                        if (packagename == "Yearly"){
                            s1 = (s1.toInt() * 9).toString()
                            person40 = s1
                        }
                        money = (money.toInt() + s1.toInt()).toString()
                        limitstaffInt = 40
                    }
                    else if (item1 == "Employee Limit 50") {
                        var s1 = person50

                        if (packagename == "Yearly"){
                            s1 = (s1.toInt() * 9).toString()
                            person50 = s1
                        }
                        money = (money.toInt() + s1.toInt()).toString()
                        limitstaffInt = 50
                    }
                    else if (item1 == "Employee Limit 60") {
                        var s1 = person60

                        if (packagename == "Yearly"){
                            s1 = (s1.toInt() * 9).toString()
                            person60 = s1
                        }
                        money = (money.toInt() + s1.toInt()).toString()
                        limitstaffInt = 60
                    }
                    else if (item1 == "Employee Limit 70") {
                        var s1 = person70

                        if (packagename == "Yearly"){
                            s1 = (s1.toInt() * 9).toString()
                            person70 = s1
                        }
                        money = (money.toInt() + s1.toInt()).toString()
                        limitstaffInt = 70
                    }
                    else if (item1 == "Employee Limit 80") {
                        var s1 = person80

                        if (packagename == "Yearly"){
                            s1 = (s1.toInt() * 9).toString()
                            person80 = s1
                        }
                        money = (money.toInt() + s1.toInt()).toString()
                        limitstaffInt = 80
                    }
                    else if (item1 == "Employee Limit 90") {
                        var s1 = person90

                        if (packagename == "Yearly"){
                            s1 = (s1.toInt() * 9).toString()
                            person90 = s1
                        }
                        money = (money.toInt() + s1.toInt()).toString()
                        limitstaffInt = 90
                    }
                    else if (item1 == "Employee Limit 100") {
                        var s1 = person100

                        if (packagename == "Yearly"){
                            s1 = (s1.toInt() * 9).toString()
                            person100 = s1
                        }
                        money = (money.toInt() + s1.toInt()).toString()
                        limitstaffInt = 100
                    }

                    // The total is written into the sheet as text prefixed with the GBP currency
                    // code just before this screen hands off to checkout.
                    view.findViewById<TextView>(R.id.totalamount).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.totalamount).setText("total GBP " + money)

                    // Checkout receives the company key, the package name, the total as text, the
                    // YES/NO attendance flag and the limit as an Int. finish then removes this map
                    // screen from the back stack.
                    startActivity(Intent(this@MainActivity, CheckoutActivityJava::class.java).putExtra("companyFid",Companyid).putExtra(
                        "Packagename", packagename).putExtra("money",money).putExtra("type",attandance).putExtra("limit",limitstaffInt))
                    finish()

                }
            }

        })

        dialog.setContentView(view)
        dialog.show()
    }

    // Forwarded to the current AirLocation so that it can complete the permission and
    // location-settings requests it started. airloc is lateinit and must already have been set by
    // onMapReady or the fab handler.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        airloc.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        airloc.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // Stores the map, routes marker taps to onMarkerClick and starts one AirLocation request. On
    // success it records lat1 and lng1, looks up the address, which also fills the fields
    // mydetails shows, then adds a device marker titled with that address and zooms to level 15 on
    // it.
    override fun onMapReady(googleMap: GoogleMap) {
        gmap = googleMap
        gmap!!.setOnMarkerClickListener(this)
        if (gmap != null) {
            airloc = AirLocation(this, true, true, object : AirLocation.Callbacks {
                override fun onFailed(locationFailedEnum: AirLocation.LocationFailedEnum) {
                    Toast.makeText(
                        this@MainActivity,
                        "Failed to get the current position",
                        Toast.LENGTH_SHORT
                    ).show()
                }

                override fun onSuccess(location: Location) {
                    try {
                        lat1 = location.latitude
                        lng1 = location.longitude
                        //code to add my lat lng
                        ll = LatLng(lat1, lng1)

                        val smalllogomelogo = resources.getDrawable(R.drawable.smartphone)
                        val descriptor = getMarkerIconFromDrawable(smalllogomelogo)
                        // myaddress runs before the marker is built because the marker title reads
                        // myaddressnow. A Geocoder IOException escapes myaddress and lands in the
                        // catch below, so no marker is added on that path.
                        myaddress()

                        if (home_marker != null) {
                            home_marker!!.setIcon(null)
                        }
                        home_marker = gmap!!.addMarker(
                            MarkerOptions().position(ll)
                                .title("This Device : $myaddressnow").icon(descriptor)
                        )
                        home_marker!!.showInfoWindow()
                        gmap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 15f))

                    } catch (c: Exception) {
                        Toast.makeText(
                            this@MainActivity,
                            "Failed to get the current position",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                }
            })

        }
    }

    // Rasterises a drawable at its intrinsic size into an ARGB_8888 bitmap for use as a marker
    // icon. A drawable without an intrinsic size reports -1, and createBitmap throws for a width
    // or height that is not positive.
    internal fun getMarkerIconFromDrawable(drawable: Drawable): BitmapDescriptor {
        val canvas = Canvas()
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        canvas.setBitmap(bitmap)
        // A drawable paints into its bounds, which start empty, so the bounds must be set before
        // draw or nothing reaches the bitmap.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        drawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    // Shows the address fields last stored by myaddress. Any failure while building the sheet
    // shows a toast instead.
    fun mydetails() {
        try {
            val dialog = BottomSheetDialog(this)
            dialog.setTitle("MY Information")
            val view = LayoutInflater.from(this).inflate(R.layout.my_address, null)
            view.findViewById<TextView>(R.id.city_value).text = mcity
            view.findViewById<TextView>(R.id.myaddress).text = "My Location : $myaddressnow"
            view.findViewById<TextView>(R.id.state_value).text = mstate
            view.findViewById<TextView>(R.id.country_value).text = mcountry
            view.findViewById<TextView>(R.id.postal_value).text = mpostalCode
            dialog.setContentView(view)

            dialog.show()
        } catch (c: Exception) {
            Toast.makeText(this, "Can't access...try after some time", Toast.LENGTH_SHORT).show()
        }


    }

    // Handles the two floating buttons. fab makes a fresh AirLocation request, recentres on this
    // device at zoom 14.5 and opens mydetails. faball redraws the map with this device and every
    // colleague who has a stored position.
    override fun onClick(p0: View?) {

        when (p0!!.id) {
            R.id.fab -> {
                try {
                    askforlocations()
                } catch (s: Exception) {

                }
//on fabclick
                if (gmap != null) {
                    // The new AirLocation replaces airloc, so permission and settings results from
                    // now on go to this request.
                    airloc = AirLocation(this, true, true, object : AirLocation.Callbacks {
                        override fun onFailed(locationFailedEnum: AirLocation.LocationFailedEnum) {
                            Toast.makeText(
                                this@MainActivity,
                                "Failed to get the current position",
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        override fun onSuccess(location: Location) {
                            try {
                                lat1 = location.latitude
                                lng1 = location.longitude

                                //code to add my lat lng
                                ll = LatLng(lat1, lng1)
                                myaddress()
                                if (home_marker != null) {
                                    // The old device marker is removed outright before the new one
                                    // is added, so only one device marker remains.
                                    home_marker!!.remove()
                                }

                                //we have to create a visible bitmap to show it as marker

                                val smalllogomelogo = resources.getDrawable(R.drawable.smartphone)
                                val descriptor = getMarkerIconFromDrawable(smalllogomelogo)
                                home_marker = gmap!!.addMarker(
                                    MarkerOptions().position(ll)
                                        .title("This Device : $myaddressnow").icon(descriptor)
                                )
                                home_marker!!.showInfoWindow()
                                gmap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 14.5f))

                                mydetails()

                            } catch (c: Exception) {
                                Toast.makeText(
                                    this@MainActivity,
                                    "Can not get Details",
                                    Toast.LENGTH_LONG
                                ).show()
                            }

                        }

                    })
                }

            }

            R.id.faball -> {
                try {
                    askforlocations()
                } catch (s: Exception) {

                }
                // The signed-in uid is captured so the manager's own record is kept off the map
                // below.
                val me = firebaseUser!!.uid

                if (gmap != null) {
                    // Clearing removes every marker on the map, including the old home_marker and
                    // those held in markerall, before the lists are rebuilt below.
                    gmap!!.clear()
                }

                var smalllogomelogo = resources.getDrawable(R.drawable.smartphone)
                var descriptor = getMarkerIconFromDrawable(smalllogomelogo)

                // Uses the last stored lat1 and lng1, which come from the GPS listener or an
                // earlier AirLocation fix; before any fix this places the marker at 0,0.
                ll = LatLng(lat1, lng1)
                home_marker = gmap!!.addMarker(
                    MarkerOptions().position(ll).title("My Position : " + myaddressnow)
                        .icon(descriptor)
                )

                userslist.clear()
                markerall.clear()

                // Same company filter as collectallusersvalue, but here the results become map
                // markers.
                val newdb =
                    FirebaseDatabase.getInstance().reference.child("users").orderByChild("companyname")
                        .equalTo(Companyid)

                val postListener = object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {

                        for (tdata in dataSnapshot.children) {
                            val u = tdata.getValue(users::class.java)
                            var lc = u!!.getlatitudes()
                            var lc1 = u.getlongitudes()
                            var lcl = u.getshare()

                            // The signed-in manager and employees without a stored position are
                            // left off the map. Latitude and longitude are stored as text and parsed
                            // here.
                            if (u.getuid() != me && !lc.isNullOrEmpty() && !lc1.isNullOrEmpty()) {
                                val latc = lc!!.toDouble()
                                val lngc = lc1!!.toDouble()
                                val ln = LatLng(latc, lngc)
                                val sta = u.getphone()
                                val n = u.getname()

                                val smalllogomelogo = resources.getDrawable(R.drawable.autro)
                                val descriptor = getMarkerIconFromDrawable(smalllogomelogo)
                                val marker = gmap!!.addMarker(
                                    MarkerOptions().position(ln).title(n).icon(descriptor)
                                        .snippet("Staff :$sta")
                                )

                                // The marker and its user are appended together, which keeps the
                                // index pairing that onMarkerClick uses.
                                markerall.add(marker!!)
                                userslist.add(u)

                            }
                        }
                        // Opens each marker's info window in turn. The map shows one info window
                        // at a time, so the last marker's window stays open. With no employees the
                        // condition is false at once and the loop body never runs.
                        var i = 0
                        while (markerall.size - 1 >= i) {
                            markerall[i].showInfoWindow()

                            if (i == markerall.size - 1) {
                                break
                            } else {
                                i++
                            }
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                }
                newdb.addListenerForSingleValueEvent(postListener)

            }
        }

    }

    // Reverse-geocodes lat1 and lng1 into at most one address and stores its first address line
    // plus locality, admin area, country and postal code. The Geocoder call sits outside the try,
    // so its IOException reaches the caller. Only a null or empty result list, or a failure while
    // reading the fields, is swallowed, and the earlier values are kept.
    @Throws(IOException::class)
    internal fun myaddress() {
        val geocoder = Geocoder(this, Locale.getDefault())
        val addresses = geocoder.getFromLocation(lat1, lng1, 1)

        try {
            val address = addresses!![0].getAddressLine(0)
            myaddressnow = address
            // toString turns a missing address part into the text null rather than throwing.
            mcity = addresses[0].locality.toString()
            mstate = addresses[0].adminArea.toString()
            mcountry = addresses[0].countryName.toString()
            mpostalCode = addresses[0].postalCode.toString()
        } catch (c: Exception) {

        }
    }

    // Returns the first address line for the given point, or "None" after a toast when the lookup
    // fails or finds nothing.
    private fun findaddress(lat: Double, lng: Double): String {
        try {
            val geocoder = Geocoder(this, Locale.getDefault())
            val addresses = geocoder.getFromLocation(lat, lng, 1)!!
            val address = addresses[0].getAddressLine(0)
            return address
        } catch (c: Exception) {

            Toast.makeText(this, "Can not find Details", Toast.LENGTH_LONG).show()

        }

        return "None"
    }

    // The device marker opens mydetails. Any other marker is matched by index against markerall,
    // and the employee at that index in userslist fills a sheet with online state, phone,
    // reverse-geocoded address and a dial button. Returning true marks the tap as handled, so the
    // map skips its default camera move and info window; the empty-list case returns false and
    // keeps them.
    override fun onMarkerClick(markername: Marker): Boolean {

        if (home_marker!! == markername) {
            mydetails()
        } else {
            if (userslist.isEmpty()) {
                Toast.makeText(this, "No Employee on the map", Toast.LENGTH_SHORT).show()
                return false
            } else {


                try {
                    var i = 0

                    // Scans every index, even after a match. markerall has the same length because
                    // the two lists are filled together.
                    while (userslist.size - 1 >= i) {
                        if (markerall[i] == markername) {
                            val dialog = BottomSheetDialog(this)
                            dialog.setTitle("Employee Information")
                            val view = LayoutInflater.from(this).inflate(R.layout.informations, null)

                            val number = userslist[i].getphone().toString()
                            val latitude = userslist[i].getlatitudes()!!.toDouble()
                            val longitude = userslist[i].getlongitudes()!!.toDouble()
                            val name = userslist[i].getname().toString()
                            var availbale = userslist[i].getshare().toString()

                            // Only the exact text OFF counts as offline; any other share value,
                            // including a missing one read as null, counts as online.
                            if (availbale == "OFF") {
                                view.findViewById<TextView>(R.id.availableop).text = "Employee: $name is not on Work/offline"
                            } else {
                                view.findViewById<TextView>(R.id.availableop).text = "Employee: $name is on Working/online"
                            }

                            view.findViewById<EditText>(R.id.phnty).setText(number)

                            // findaddress runs a blocking Geocoder lookup on the main thread
                            // before the sheet is shown.
                            val address = findaddress(latitude, longitude)
                            view.findViewById<TextView>(R.id.placename11).text = address

                            view.findViewById<Button>(R.id.calluser)
                                .setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(p0: View?) {
                                        // ACTION_DIAL only opens the dialer with the number filled
                                        // in; the user still places the call.
                                        val intentCall = Intent(Intent.ACTION_DIAL)
                                        intentCall.data = Uri.parse("tel:$number")
                                        startActivity(intentCall)
                                    }
                                })
                            dialog.setContentView(view)
                            dialog.show()
                        }
                        if (i == userslist.size - 1) {
                            break
                        } else {
                            i++
                        }
                    }
                } catch (s: Exception) {
                    Toast.makeText(this, "Can't get details...try again/Refresh", Toast.LENGTH_SHORT)
                        .show()
                }

            }
        }

        return true
    }


    // Registers a GPS listener only on API 28 and above, where isLocationEnabled exists, and only
    // while location and the GPS provider are both on. Otherwise it does nothing, and lat1 and
    // lng1 depend on AirLocation alone.
    internal fun askforlocations() {
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        //access the GPS provider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && manager.isLocationEnabled && manager.isProviderEnabled(
                LocationManager.GPS_PROVIDER
            )
        ) {
            try {
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {


                        try {

                            // Each update copies the provider's last known GPS fix into lat1 and
                            // lng1; a null fix leaves them unchanged, and an exception, such as a
                            // missing permission, is swallowed.
                            val location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)

                            if (location != null) {
                                lng1 = location.longitude
                                lat1 = location.latitude
                            }

                        } catch (c: java.lang.Exception) {

                        }
                    }
                }


                // A minimum time of 0 and distance of 0f ask for every update. Each call replaces
                // the listener of the one before, as this method is called from onCreate, onStart,
                // onResume and both map buttons.
                locationListener?.let { manager.removeUpdates(it) }
                locationListener = listener
                // Without location permission this call throws SecurityException, which the catch
                // below swallows, so the method returns without error.
                manager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    0,
                    0f,
                    listener
                ) //handles the movement of our device
            } catch (c: java.lang.Exception) {

            }
        }
    }

    override fun onResume() {
        super.onResume()
        askforlocations()
    }

    override fun onStart() {
        super.onStart()
        askforlocations()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the last listener so that GPS updates stop once this activity is destroyed.
        locationListener?.let { (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(it) }
    }
}
