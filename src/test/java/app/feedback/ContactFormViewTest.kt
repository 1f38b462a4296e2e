/*
 * Drives the contact form end to end: an activity is started, the form is opened for feedback, and
 * a local ExampleHostsServer collects whatever inquiries reach it. The first test clicks submit
 * with bad input and checks that warnings show, the form stays open and nothing is posted. It then
 * clicks submit with valid input and waits for exactly one inquiry, whose JSON fields are checked.
 * The second test calls SubmitInquiryJob.send directly while a plain HTTP server listens on
 * loopback port 80, and counts what reaches that server.
 */
package app.feedback

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.sun.net.httpserver.HttpServer
import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.MainActivity
import examplehosts.ExampleHostsServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ContactFormViewTest {
    @Test
    fun aFeedbackIsCheckedThenPostedToTheFeedbackServerAndTheFormCloses() {
        // use closes the server when the block ends, including when an assertion throws.
        ExampleHostsServer().use { server ->
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The caller code "A" given here is expected back as callerCode in the posted JSON.
            activity.setUp(ContactFormView.InquiryType.FEEDBACK, "A", "")
            // Runs the tasks queued on the main looper, so the form is laid out before its views
            // are looked up.
            ShadowLooper.idleMainLooper()
            val form = activity.findViewById<View>(R.id.feedbackView)!!
            val submit = activity.findViewById<Button>(R.id.feedbackSubmit)!!
            assertEquals(View.VISIBLE, form.visibility)

            // No text, or a reply by e-mail to a bad address: the form stays open with its warnings.
            submit.performClick()
            // The first click has no text entered, so only the text warning is checked.
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.feedbackWarn)!!.visibility)
            activity.findViewById<EditText>(R.id.feedbackEditText)!!.setText("It works")
            activity.findViewById<CheckBox>(R.id.feedbackByMailCheckBox)!!.isChecked = true
            activity.findViewById<EditText>(R.id.emailEditText)!!.setText("player@")
            submit.performClick()
            // "player@" has no domain part, and the mail box is checked, so the address warning
            // must show and nothing may be sent.
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emailWarn)!!.visibility)
            assertEquals(View.VISIBLE, form.visibility)
            assertTrue(server.inquiries.isEmpty())

            // With the reply by mail unchecked, the bad address no longer blocks the send.
            activity.findViewById<CheckBox>(R.id.feedbackByMailCheckBox)!!.isChecked = false
            submit.performClick()
            // The post does not finish on the test thread, so this polls every 20 ms for up to 10
            // s; on timeout the list stays empty and single() below throws.
            val end = System.currentTimeMillis() + 10_000
            while (server.inquiries.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
            // single() also fails on two inquiries, so one click must post exactly once.
            val sent = server.inquiries.single()
            assertEquals("A_ESP1.1103", sent.getString("appID"))
            assertEquals("A", sent.getString("callerCode"))
            assertEquals("It works", sent.getString("feedback"))
            assertEquals(false, sent.getBoolean("byEmail"))
            // The form is checked hidden only after the inquiry has arrived at the server.
            assertEquals(View.GONE, form.visibility)
        }
    }

    /** With the HTTPS server down, the inquiry is not sent over plain http where a server answers there. */
    @Test
    fun anInquiryIsNotSentOverPlainHttp() {
        // The handler increments this on the server's thread, and it is read only after stop.
        var requests = 0
        // Port 80 is the default port for plain http. A backlog of 0 lets HttpServer use the
        // system default.
        val plain = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0)
        // Every path is answered with 200 and a three-byte body, so a request sent here would look
        // like a success to the sender.
        plain.createContext("/") { requests++; it.sendResponseHeaders(200, 3); it.responseBody.use { b -> b.write("200".toByteArray()) } }
        plain.start()
        try {
            SubmitInquiryJob("A", "", "It works", null, "uuid", false).send()
        } finally {
            // stop(0) sits in finally, so the port is freed even when send throws.
            plain.stop(0)
        }
        assertEquals(0, requests)
    }
}
