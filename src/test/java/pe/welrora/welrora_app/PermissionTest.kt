/*
 * Checks the wake channel's permission method: a granted permission answers true at once, and a
 * second request while the dialog is open fails with permission_pending and leaves the first
 * unanswered. A cancelled dialog answers false.
 */
package pe.welrora.welrora_app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
  private val wake = "pe.welrora/wake"

  @Test
  fun grantedAnswersAtOnce() {
    val host = HostSide()
    host.grantMicrophone()
    assertEquals("success true", host.reply(wake, "permission"))
  }

  @Test
  fun dialogAnswersTheRequestAndASecondOneWaits() {
    val host = HostSide()
    var answer: String? = null
    host.call(wake, "permission") { answer = it }
    assertEquals(5411, shadowOf(host.activity).lastRequestedPermission.requestCode)
    assertEquals("error permission_pending: Hay un permiso pendiente", host.reply(wake, "permission"))
    assertEquals(null, answer)
    host.answerDialog("grant")
    // The first answer comes only from the dialog's activity result, which answerDialog delivers.
    assertEquals("success true", answer)
  }

  @Test
  fun cancelledRequestAnswersFalse() {
    val host = HostSide()
    var answer: String? = null
    host.call(wake, "permission") { answer = it }
    host.answerDialog("cancel")
    assertEquals("success false", answer)
  }
}
