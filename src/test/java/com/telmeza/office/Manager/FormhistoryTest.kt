/*
 * Tests Formhistory for employee e1 with two seeded forms. It covers newest-first order, deleting
 * one or all forms, refreshing, a rebound row that must not act on the record it showed before,
 * and finishing when no employee id is given.
 */
package com.telmeza.office.Manager

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telmeza.office.Manager.TestSupport.get
import com.telmeza.office.Manager.TestSupport.idle
import com.telmeza.office.Manager.TestSupport.put
import com.telmeza.office.Manager.TestSupport.rows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FormhistoryTest {

    /**
     * Signs in, writes forms f1 and f2 under form1/e1, opens Formhistory with e1 and the name
     * Asha, and waits for the data to load.
     */
    private fun forms(): Pair<Formhistory, RecyclerView> {
        TestSupport.signIn("boss@example.com")
        for (key in listOf("f1", "f2")) {
            put("form1/e1/$key", mapOf("fid" to key, "fname" to "Client $key", "phone" to "1", "date" to "1/1/2026"))
        }
        val intent = Intent().putExtra("employeeid", "e1").putExtra("emname", "Asha")
        val activity = Robolectric.buildActivity(Formhistory::class.java, intent).setup().get()
        idle()
        return activity to activity.findViewById(R.id.rv)
    }

    /**
     * Only the first line of each row's details is compared, and that line is the customer name.
     */
    private fun details(list: RecyclerView) = rows(list).map { it.findViewById<TextView>(R.id.details).text.lines().first() }

    @Test
    fun listsTheFormsNewestFirstAndDeletesOne() {
        val (activity, list) = forms()
        assertEquals("Forms filled by Employee: Asha", activity.findViewById<TextView>(R.id.employeename).text.toString())
        // f2 was written after f1 and appears first, so the list shows the newest form on top.
        assertEquals(listOf("Customer Name: Client f2", "Customer Name: Client f1"), details(list))

        rows(list)[0].findViewById<TextView>(R.id.deleteform).performClick()
        idle()
        assertEquals("Form deleted successfully, Refresh the page", ShadowToast.getTextOfLatestToast())
        // The deletion is not shown until refresh is tapped, which is why the toast asks for it.
        activity.findViewById<android.view.View>(R.id.refresh).performClick()
        idle()
        assertEquals(listOf("Customer Name: Client f1"), details(list))
    }

    @Test
    fun aReboundRowDropsTheEarlierRecordUntilItsOwnLoads() {
        val (_, list) = forms()
        val adapter = list.adapter as showformhistoryAdapter
        val row = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(row, 0)
        idle()
        adapter.bindViewHolder(row, 1)
        assertEquals("", row.details.text.toString())
        row.deleteform.performClick()
        idle()
        assertTrue(get("form1/e1/f2") != null)
        assertTrue(row.details.text.startsWith("Customer Name: Client f1"))
    }

    @Test
    fun deletesAllForms() {
        val (activity, list) = forms()
        activity.findViewById<TextView>(R.id.deleteallforms).performClick()
        idle()
        assertNull(get("form1/e1"))
        assertEquals(0, rows(list).size)
        assertEquals("Successfully Deleted all froms filled by Asha", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutAnEmployeeItGoesBack() {
        // An empty employee id makes the screen show a toast and finish during setup, before it
        // loads anything.
        val activity = Robolectric.buildActivity(Formhistory::class.java, Intent().putExtra("employeeid", "").putExtra("emname", "")).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals("Problem on server", ShadowToast.getTextOfLatestToast())
    }
}
