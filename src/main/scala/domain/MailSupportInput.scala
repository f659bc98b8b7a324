/*
 * A support-mail request decoded from JSON, with all fields plain strings.
 */
package domain

import play.api.libs.json._

case class MailSupportInput(message: String,
                            subject: String,
                            from: String,
                            to: String,
                            date: String,
                            navigator: String,
                            url: String,
                            screen: String)

object MailSupportInput {
  /**
   * The derived reader yields a JsError when any field is missing or not a string.
   */
  implicit val reads: Reads[MailSupportInput] = Json.reads[MailSupportInput]
}
