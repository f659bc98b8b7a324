/*
 * Shared defaults: one mail Session built from empty properties, plus the global implicit
 * ExecutionContext.
 */
package utils

import jakarta.mail.Session
import java.util.Properties
import scala.concurrent.ExecutionContext

object Defaults {
  val session: Session = Session.getDefaultInstance(new Properties())
  implicit val executionContext: ExecutionContext = ExecutionContext.Implicits.global
}
