/*
 * Mail request decoded from JSON by a derived Reads, where isHtml and attach may be absent.
 */
package domain

import play.api.libs.json.{Json, Reads}

case class MailInput(message: String, subject: String, from: String, to: String, isHtml: Option[Boolean], attach: Option[String])

object MailInput {
  implicit val reads: Reads[MailInput] = Json.reads[MailInput]
}
