package app.feedback

import examplehosts.ExampleHostsServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SubmitInquiryJobTest {
    @Test
    fun anInquiryIsPostedToTheFeedbackServer() {
        ExampleHostsServer().use { server ->
            SubmitInquiryJob("A", "code", "It works", null, "000000012345", true).send()
            val sent = server.inquiries.single()
            assertEquals("A_ESP1.1103", sent.getString("appID"))
            assertEquals("It works", sent.getString("feedback"))
            assertEquals("000000012345", sent.getString("uuid"))
            assertFalse(sent.has("token"))
        }
    }
}
