/*
 * Tests the employee sheet that opens from MainActivity's centre bottom item and the dialogs
 * reached from it. It covers the employee and block lists, attendance with a date filter,
 * unblocking, the company info dialog and the inbox row summary. Each test seeds through
 * TestSupport's company() and put, then reads back rows and dialog text.
 */
package com.telmeza.office.Manager

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.telmeza.office.Manager.TestSupport.COMPANY
import com.telmeza.office.Manager.TestSupport.clickBottomItem
import com.telmeza.office.Manager.TestSupport.company
import com.telmeza.office.Manager.TestSupport.get
import com.telmeza.office.Manager.TestSupport.idle
import com.telmeza.office.Manager.TestSupport.mainActivity
import com.telmeza.office.Manager.TestSupport.put
import com.telmeza.office.Manager.TestSupport.rows
import com.telmeza.office.Manager.TestSupport.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class JoinedPartsTest {

    /** The centre button opens the employee sheet, which is returned. */
    private fun employeeSheet(main: MainActivity): android.app.Dialog {
        clickBottomItem(main, "Employees")
        idle()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun centreButtonOpensTheEmployeeSheet() {
        company()
        val sheet = employeeSheet(mainActivity())
        val names = rows(sheet.findViewById<RecyclerView>(R.id.rv)).map { texts(it).first() }
        // company() supplies Asha and Ben, and the list shows both in that order.
        assertEquals(listOf("Asha", "Ben"), names)
    }

    @Test
    fun companyInfoOpensTheCompanyDataDialog() {
        company()
        val main = mainActivity()
        main.findViewById<TextView>(R.id.companyinfo).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<Button>(R.id.submitcontact).performClick()
        // Tapping submitcontact must dismiss the company data dialog.
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun blocklistRowShowsAttendanceAllThenOfAPickedDay() {
        company()
        put("restriction/$COMPANY/e2/blkstaffid", "e2")
        put("Attendances/e2/a1", mapOf("status" to "in", "checktime" to "09:00", "address" to "Quay", "checkid" to "20260305090000"))
        put("Attendances/e2/a2", mapOf("status" to "out", "checktime" to "17:00", "address" to "Dock", "checkid" to "20260306170000"))
        val sheet = employeeSheet(mainActivity())
        sheet.findViewById<TextView>(R.id.blklist).performClick()
        idle()
        val row = rows(sheet.findViewById<RecyclerView>(R.id.rv)).single()
        assertEquals("Ben", texts(row).first())

        row.performClick()
        idle()
        val attendance = ShadowDialog.getLatestDialog()
        val list = attendance.findViewById<TextView>(R.id.attendancelistshow)
        assertEquals("Status: in\nTime: 09:00\nAddress: Quay\n\n\nStatus: out\nTime: 17:00\nAddress: Dock\n\n\n", list.text.toString())

        attendance.findViewById<TextView>(R.id.datefield).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months start at 0, so month 2 shows as 3 in the d/M/yyyy field. After
        // the pick, only the record whose checkid carries that day remains.
        picker.updateDate(2026, 2, 6)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("6/3/2026", attendance.findViewById<TextView>(R.id.datefield).text.toString())
        assertEquals("Status: out\nTime: 17:00\nAddress: Dock\n\n\n", list.text.toString())
    }

    @Test
    fun blocklistUnblockRemovesTheRestrictionAndTheEmployeeTabComesBack() {
        company()
        put("restriction/$COMPANY/e2/blkstaffid", "e2")
        val sheet = employeeSheet(mainActivity())
        sheet.findViewById<TextView>(R.id.blklist).performClick()
        idle()
        val row = rows(sheet.findViewById<RecyclerView>(R.id.rv)).single()
        row.findViewById<TextView>(R.id.removelist).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(null, get("restriction/$COMPANY/e2"))
        assertEquals(android.view.View.GONE, row.findViewById<android.view.View>(R.id.layoutt).visibility)

        sheet.findViewById<TextView>(R.id.employeelist).performClick()
        idle()
        assertEquals(listOf("Asha", "Ben"), rows(sheet.findViewById<RecyclerView>(R.id.rv)).map { texts(it).first() })
    }

    @Test
    fun theHolderOfAnUnblockedRowShowsTheNextEmployee() {
        company()
        for (uid in listOf("e1", "e2")) put("restriction/$COMPANY/$uid/blkstaffid", uid)
        val sheet = employeeSheet(mainActivity())
        sheet.findViewById<TextView>(R.id.blklist).performClick()
        val list = sheet.findViewById<RecyclerView>(R.id.rv)
        val names = rows(list).map { texts(it).first() }
        val row = rows(list)[0]
        row.findViewById<TextView>(R.id.removelist).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        (list.adapter as showhistoryAdapter1).bindViewHolder(list.getChildViewHolder(row) as showhistoryAdapter1.ViewHolder, 1)
        idle()
        assertEquals(android.view.View.VISIBLE, row.visibility)
        assertEquals(names[1], texts(row).first())
    }

    @Test
    fun chatListRowsShowTheLastMessageAndItsTime() {
        val me = company()
        put("ChatLists/$me/e1/id", "e1")
        put("chatbox/-a", mapOf("sender" to me, "receiver" to "e1", "message" to "hello", "time" to "09:00"))
        put("chatbox/-b", mapOf("sender" to "e1", "receiver" to me, "message" to "on my way", "time" to "09:05"))
        val inbox = Robolectric.buildActivity(MainActivity2::class.java).setup().get()
        idle()
        val row = rows(inbox.findViewById<ViewPager>(R.id.view_pager).findViewById(R.id.recyclerView)).single()
        assertEquals(listOf("Asha", "on my way", "09:05"), texts(row))
    }
}
